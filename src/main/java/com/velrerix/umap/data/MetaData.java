/*
 * Meta block holding a format version and a pallet size, each starting at its UMapConst default
 * until set; MapIdJsonFileData writes it under meta_data.
 */
package com.velrerix.umap.data;

public class MetaData {

    int version = UMapConst.Version.DEFAULT;
    int palletSize = UMapConst.PalletSize.DEFAULT;

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getPalletSize() {
        return palletSize;
    }

    public void setPalletSize(int palletSize) {
        this.palletSize = palletSize;
    }
}

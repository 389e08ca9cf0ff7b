package com.velrerix.umap.providers;

import androidx.core.content.FileProvider;

/**
 * 对应AndroidManifest中的Provider
 */
public class UMapFileProvider extends FileProvider {
}

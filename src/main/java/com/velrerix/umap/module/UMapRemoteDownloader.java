/*
 * A UMapDownloader subtype that adds and overrides nothing.
 */
package com.velrerix.umap.module;

public class UMapRemoteDownloader extends UMapDownloader {
}

/*
 * Adds nothing of its own and inherits every upload operation unchanged from UMapUploader.
 */
package com.velrerix.umap.module;

public class UMapRemoteUploader extends UMapUploader {
}

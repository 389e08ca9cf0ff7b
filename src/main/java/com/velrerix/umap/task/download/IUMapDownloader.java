/*
 * Empty marker interface for map downloaders that declares no methods.
 */
package com.velrerix.umap.task.download;

public interface IUMapDownloader {
}

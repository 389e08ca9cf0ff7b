/*
 * Empty subclass of MapFileData that adds no fields or behaviour.
 */
package com.velrerix.umap.data;

public class MapData extends MapFileData {

}

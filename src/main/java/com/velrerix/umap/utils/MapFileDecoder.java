/*
 * Declares an empty public class with no fields or methods.
 */
package com.velrerix.umap.utils;

public class MapFileDecoder {
}

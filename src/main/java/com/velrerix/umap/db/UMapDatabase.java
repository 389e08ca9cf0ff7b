/*
 * Abstract class with no fields or methods of its own.
 */
package com.velrerix.umap.db;

public abstract class UMapDatabase {

}

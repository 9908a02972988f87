/*
 * Removes a path depth-first, so that each folder is already empty by the time its own delete
 * runs.
 */
package com.brarovia.atlas.laeneco.utils

import java.io.File

object FileUtils {

    /**
     * Deletes a file, or a folder with everything in it; a missing path is left as it is.
     */
    fun deleteRecursive(fileOrDirectory: File) {
        if (fileOrDirectory.isDirectory) {
            // listFiles can return null when the folder cannot be read, and then only the delete
            // below is tried.
            fileOrDirectory.listFiles()?.forEach { deleteRecursive(it) }
        }
        fileOrDirectory.delete()
    }
}

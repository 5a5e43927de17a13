/*
 * Picks the diary's day files, named diary-yyyy-MM-dd.txt, so that sorting by name sorts by date.
 */
package app.ui

import java.io.File
import java.io.FileFilter

class DiaryFileFilter : FileFilter {
    override fun accept(file: File): Boolean =
        file.isFile && file.name.matches(Regex("diary-\\d{4}-\\d{2}-\\d{2}\\.txt"))
}

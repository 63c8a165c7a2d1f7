package storage

/** A file known by its canonical absolute path; two keys for the same path are equal. */
data class FilePathKey(val path: String)

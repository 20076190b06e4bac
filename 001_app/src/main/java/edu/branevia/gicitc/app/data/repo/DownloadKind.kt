package edu.branevia.gicitc.app.data.repo

/** The kinds of download, told apart by the item id prefix. */
enum class DownloadKind {
    /**
     * PDF is the fallback for ids with neither the "lab:" nor "slides:" prefix.
     */
    PDF, SLIDES, LAB,
}

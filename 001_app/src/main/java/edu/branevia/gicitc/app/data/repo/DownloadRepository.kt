package edu.branevia.gicitc.app.data.repo

/**
 * Must match the literals DownloadItem.kind tests, or items get a different kind.
 */
private const val LAB_PREFIX = "lab:"
private const val SLIDES_PREFIX = "slides:"

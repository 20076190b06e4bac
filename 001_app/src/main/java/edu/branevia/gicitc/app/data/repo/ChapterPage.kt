package edu.branevia.gicitc.app.data.repo

/** The two kinds of chapter resource, each with its API name. */
enum class ChapterPage(val apiName: String) { SLIDES("slides"), LAB("lab") }

package edu.branevia.gicitc.app.core

/** What period a generated report covers. */
enum class ReportPeriodKind { WEEK, MONTH, RANGE }

package edu.branevia.gicitc.app.proctor

/** Steps of the registration scan: look at the camera, turn to each side, look again. */
enum class ScanStep { LOOK, ONE_SIDE, OTHER_SIDE, LOOK_AGAIN, DONE }

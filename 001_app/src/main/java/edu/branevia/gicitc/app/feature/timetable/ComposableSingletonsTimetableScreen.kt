package edu.branevia.gicitc.app.feature.timetable

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Today
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.action_back
import edu.branevia.gicitc.app.resources.timetable_next_week
import edu.branevia.gicitc.app.resources.timetable_previous_week
import edu.branevia.gicitc.app.resources.timetable_this_week
import org.jetbrains.compose.resources.stringResource

/**
 * Each icon lambda is created once with this object and reused, so every use hands over the same
 * instance.
 */
internal object ComposableSingletonsTimetableScreen {

    @JvmField
    val lambda1576139262: @Composable (() -> Unit) = @Composable {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(Res.string.action_back))
    }

    /**
     * Same icon and description as lambda1576139262, kept as a separate field.
     */
    @JvmField
    val lambda2017444874: @Composable (() -> Unit) = @Composable {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(Res.string.action_back))
    }

    /**
     * Auto-mirrored arrows flip in right-to-left layouts, so previous and next keep pointing the
     * right way.
     */
    @JvmField
    val lambda230539892: @Composable (() -> Unit) = @Composable {
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = stringResource(Res.string.timetable_previous_week))
    }

    @JvmField
    val lambda1518902851: @Composable (() -> Unit) = @Composable {
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = stringResource(Res.string.timetable_next_week))
    }

    @JvmField
    val lambda2097668996: @Composable (() -> Unit) = @Composable {
        Icon(Icons.Filled.Today, contentDescription = stringResource(Res.string.timetable_this_week))
    }
}

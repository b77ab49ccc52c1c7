package com.torvavia.qa.ui.screens

import com.torvavia.qa.data.ActivityMe
import com.torvavia.qa.data.MyWorkResp
import com.torvavia.qa.data.ReviewsSummary
import com.torvavia.qa.data.TeamDay

/**
 * Private, so these four results are grouped for this file only.
 */
private data class DashData(
    val rs: ReviewsSummary,
    val act: ActivityMe,
    val team: List<TeamDay>,
    val work: MyWorkResp
)

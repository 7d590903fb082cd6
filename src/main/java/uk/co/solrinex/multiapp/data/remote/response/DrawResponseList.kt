package uk.co.solrinex.multiapp.data.remote.response

/**
 * The server's check of a scanned ticket: every draw the ticket plays, with each line's balls
 * marked against that draw's result.
 */
data class DrawResponseList(val lotteryId: Long, val draws: List<DrawResponse>)

data class DrawResponse(val drawNumber: Long?, val resultDate: Long?, val lines: List<LineResponse>)

data class LineResponse(
    val name: String,
    val ballsInt: List<LineBallResponse>?,
    val ballsNonInt: List<LineTextResponse>?,
    val message: String?,
    val won: Boolean
)

data class LineBallResponse(val id: Int, val value: String?, val match: Boolean?)

data class LineTextResponse(val value: String?)

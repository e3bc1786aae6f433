/*
 * Builds the feed track-list request address from the captured limit and optional search text,
 * then hands it to the repository's executeTracksRequest, whose result becomes the block's result.
 * create copies the captured limit, query and repository into a fresh instance bound to the given
 * continuation. invoke always runs on that fresh instance, starting invokeSuspend with a
 * successful Unit.
 */
package app.valbefen.music.data

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CoroutineScope
import okhttp3.HttpUrl.Companion.toHttpUrl

// Тело suspend-блока MusicRepository.fetchFeedTracks → executeTracksRequest.
internal class FetchFeedTracksBlock(
    private val limit: Int,
    private val query: String,
    private val repository: MusicRepository,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<List<Track>>, Any?> {
    protected override fun invokeSuspend(result: Result<Any?>): Any? {
        // Rethrows any failure passed in, so a failed start never reaches the request.
        result.getOrThrow()
        val url = "https://api.music-app.example/v1/tracks".toHttpUrl().newBuilder()
            .addQueryParameter("limit", limit.toString())
            .apply {
                // Trimmed search text is sent only if something remains: "  jazz " becomes q=jazz,
                // while a blank or empty query sends only limit.
                val q = query.trim()
                if (q.isNotEmpty()) addQueryParameter("q", q)
            }
            .build()
            .toString()
        return repository.executeTracksRequest(url)
    }

    public override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return FetchFeedTracksBlock(limit, query, repository, completion as Continuation<Any?>) as Continuation<Unit>
    }

    public override fun invoke(scope: CoroutineScope, continuation: Continuation<List<Track>>): Any? {
        return (create(scope, continuation) as FetchFeedTracksBlock).invokeSuspend(Result.success(Unit))
    }
}

/*
 * Retrofit declarations for the server's two GET calls; each returns an RxJava Single that emits
 * the parsed body once or an error.
 */
package uk.co.solrinex.multiapp.data.remote.services

import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query
import uk.co.solrinex.multiapp.data.remote.response.DrawResponseList
import uk.co.solrinex.multiapp.data.remote.response.HelloResponse

/** The app's one server. */
interface WebService {
    /**
     * Retrofit leaves a null Query value out of the URL, so a null since sends no since parameter
     * at all.
     */
    @GET("hello")
    fun hello(@Query("locale") locale: String, @Query("since") since: Long?, @Header("User-Agent") userAgent: String): Single<HelloResponse>

    @GET("ticket/check")
    fun checkTicket(@Header("X-Key") key: String, @Query("locale") locale: String, @Query("url") url: String, @Header("User-Agent") userAgent: String): Single<DrawResponseList>
}

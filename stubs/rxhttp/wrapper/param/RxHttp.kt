// Stand-in for RxHttp (rxhttp.wrapper.param is not served here): builds the request from what the
// caller adds and sends it through the OkHttpClient given to init, on an IO thread.
package rxhttp.wrapper.param

import com.google.gson.JsonObject
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.FormBody
import okhttp3.Headers
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

object RxHttp {
    internal lateinit var client: OkHttpClient

    /**
     * Ignores debug, which RxHttp uses to turn on request logging.
     */
    @JvmStatic
    fun init(okHttpClient: OkHttpClient, debug: Boolean) {
        client = okHttpClient
    }

    @JvmStatic
    fun postJson(url: String) = RxHttpJsonParam(url)

    @JvmStatic
    fun postForm(url: String) = RxHttpFormParam(url)

    @JvmStatic
    fun get(url: String) = RxHttpNoBodyParam(url)
}

abstract class RxHttpParam(protected val url: String) {
    private val headerBuilder = Headers.Builder()
    val headers: Headers
        get() = headerBuilder.build()

    fun addHeader(key: String, value: String) {
        headerBuilder.add(key, value)
    }

    fun addAllHeader(headers: Map<String, String>) {
        headers.forEach { (key, value) -> headerBuilder.add(key, value) }
    }

    protected abstract fun buildRequest(): Request

    fun asOkResponse(): Observable<Response> =
        Observable.fromCallable { RxHttp.client.newCall(buildRequest()).execute() }.subscribeOn(Schedulers.io())
}

class RxHttpJsonParam(url: String) : RxHttpParam(url) {
    private val body = JsonObject()

    fun addAll(json: JsonObject) {
        json.entrySet().forEach { body.add(it.key, it.value) }
    }

    override fun buildRequest(): Request = Request.Builder().url(url).headers(headers)
        .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType())).build()
}

class RxHttpFormParam(url: String) : RxHttpParam(url) {
    private val form = FormBody.Builder()

    fun add(key: String, value: Any?) {
        form.add(key, value.toString())
    }

    override fun buildRequest(): Request = Request.Builder().url(url).headers(headers).post(form.build()).build()
}

class RxHttpNoBodyParam(url: String) : RxHttpParam(url) {
    private val query = ArrayList<Pair<String, String>>()

    fun add(key: String, value: Any?) {
        query.add(key to value.toString())
    }

    override fun buildRequest(): Request {
        val httpUrl = url.toHttpUrl().newBuilder()
        query.forEach { httpUrl.addQueryParameter(it.first, it.second) }
        return Request.Builder().url(httpUrl.build()).headers(headers).build()
    }
}

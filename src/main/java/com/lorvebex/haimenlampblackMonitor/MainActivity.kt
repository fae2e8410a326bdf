/*
 * Hosts a local HTML page in a WebView and serves its bridge calls with native work: relayed HTTP
 * requests, device location, push aliases, version checks, video recording and upload, photo
 * picking for file inputs, and privacy and update dialogs. onCreate sets up RxHttp and
 * permissions, then loadWebView configures the WebView, registers the bridge object and loads the
 * page. Answers that arrive later go through fields: a bridge method stores a Handler
 * (locationHandler, videoHandler, confirmHandler), a later callback sends it a what=1 Message, and
 * that Handler completes the page's call. The file-input callback mUploadCallbackAboveL is
 * likewise held until onActivityResult or the image compression answers it.
 */
package com.lorvebex.haimenlampblackMonitor

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.StrictMode
import android.provider.MediaStore
import android.provider.Settings
import android.text.Html
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.AbsoluteSizeSpan
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.alibaba.sdk.android.push.CloudPushService
import com.alibaba.sdk.android.push.CommonCallback
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.tbruyelle.rxpermissions3.RxPermissions
import com.lorvebex.haimenlampblackMonitor.Util.DataHelper
import com.lorvebex.haimenlampblackMonitor.Util.Tools
import com.lorvebex.haimenlampblackMonitor.databinding.ActivityMainBinding
import com.lorvebex.haimenlampblackMonitor.dsbridge.CompletionHandler
import com.lorvebex.haimenlampblackMonitor.entity.Position
import com.lorvebex.haimenlampblackMonitor.entity.VersionEntity

import io.reactivex.rxjava3.functions.Consumer

import java.io.File
import java.io.IOException
import java.util.LinkedHashMap
import java.util.concurrent.TimeUnit

import kotlin.system.exitProcess

import me.leefeng.promptlibrary.PromptDialog
import me.shaohui.advancedluban.Luban
import me.shaohui.advancedluban.OnCompressListener

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody

import org.json.JSONException
import org.json.JSONObject

import rxhttp.wrapper.param.RxHttp
import rxhttp.wrapper.param.RxHttpFormParam
import rxhttp.wrapper.param.RxHttpJsonParam
import rxhttp.wrapper.param.RxHttpNoBodyParam

class MainActivity : AppCompatActivity() {
    lateinit var binding:ActivityMainBinding
    /**
     * Replaced with a new client on each getDeviceLocation call.
     */
    var mLocationClient: LocationClient? = null
    private var cameraFilePath: String? = null
    var locationManager: LocationManager? = null

    /**
     * The permissions setPermission asks for; only those not yet granted are requested.
     */
    private var permissions = arrayOf(
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.REQUEST_INSTALL_PACKAGES,
        Manifest.permission.WRITE_SETTINGS
    )
    private val REQUEST_CODE = 1234
    lateinit var promptDialog: PromptDialog
   /**
    * Set by takeCamera before the camera starts and read by chooseAbove when the camera returns no
    * URI, so that path needs takeCamera to have run first.
    */
   lateinit var outputImage: File
    /**
     * Set by confirmUpLoadVideo and messaged by postFile's callbacks, so confirmUpLoadVideo must
     * run before postFile.
     */
    lateinit var confirmHandler: Handler

    val pushService: CloudPushService = PushServiceFactory.getCloudPushService()
    /**
     * The WebView's pending file-input callback, held from onShowFileChooser until a result, a
     * cancel or the compression step passes it a value.
     */
    private var mUploadCallbackAboveL
            : ValueCallback<Array<Uri>>? = null
    /**
     * Request codes that onActivityResult uses to tell the file picker's result from the camera's.
     */
    private val FILE_CHOOSER_RESULT_CODE = 128
    private val FILE_CAMERA_RESULT_CODE = 129

    /**
     * The items openSelect shows; their indexes 0, 1 and 2 pick the camera, the file picker and
     * cancel.
     */
    var stringArray: Array<String> = arrayOf("拍照", "相册", "取消")
    /**
     * Replaced by each getLocation call, so only the latest call gets the position the location
     * listener posts.
     */
    lateinit var locationHandler: Handler

    lateinit var videoHandler: Handler
    /**
     * Request code for VideoActivity; onActivityResult forwards its "path" extra to videoHandler.
     */
    var REQUEST_VIDEO = 99
    /**
     * Both values are stored by confirmUpLoadVideo; postFile sends workId as a form field.
     */
    var url = ""
    var workId = ""
    var rxPermissions: RxPermissions? = null

    /**
     * RxHttp is set up here, before the page can call jsRequest, because the page only loads after
     * the permission request below emits.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding=ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        RxHttp.init(getDefaultOkHttpClient(), true)
        rxPermissions = RxPermissions(this)
        promptDialog = PromptDialog(this)
        val builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())
        builder.detectFileUriExposure()
        // loadWebView runs whatever the grant result is; INTERNET is a normal permission, so it is
        // granted at install time.
        rxPermissions!!.request(Manifest.permission.INTERNET).subscribe { granted ->
            loadWebView()
        }
    }


    /**
     * The bridge object is registered before loadUrl, so the page can call its methods from its
     * first script. Some settings are written twice; the later write leaves the same value.
     */
    fun loadWebView() {
        Log.d("bxp", "loadWebView")

        binding. webView.settings.javaScriptEnabled = true
        binding. webView.settings.useWideViewPort = true
        binding.  webView.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        binding.  webView.settings.displayZoomControls = false
        binding.   webView.settings.javaScriptEnabled = true
        binding.   webView.settings.allowFileAccess = true
        binding.   webView.settings.builtInZoomControls = true
        binding.    webView.settings.setSupportZoom(true)
        binding.   webView.settings.blockNetworkImage = false
        binding.   webView.settings.loadWithOverviewMode = true
        binding.    webView.settings.domStorageEnabled = true

        binding.       webView.requestFocus()
        binding.        webView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        binding.        webView.settings.useWideViewPort = true
        binding.        webView.settings.loadWithOverviewMode = true
        binding.        webView.settings.databaseEnabled = true
        // An app-private directory used as the geolocation database path.
        val database = applicationContext.getDir("database", Context.MODE_PRIVATE).path
        binding.    webView.settings.setGeolocationDatabasePath(database)
        binding.        webView.settings.domStorageEnabled = true
        binding.    webView.settings.setAppCacheEnabled(true)

        binding.       webView.webChromeClient = object : WebChromeClient() {
            // Returning true tells the WebView the app will answer filePathCallback itself. The
            // camera opens after the permission request whatever the result, and chooseAbove or
            // cancelFilePathCallback later answers the stored callback.
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                Log.d("bxp", "onShowFileChooser")
                mUploadCallbackAboveL = filePathCallback
                rxPermissions!!.request(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
                )
                    .subscribe { granted: Boolean ->
                        Log.d("bxp", "per$granted")
                        takeCamera()
                    }
                return true
            }

            override fun onGeolocationPermissionsShowPrompt(
                origin: String?,
                callback: GeolocationPermissions.Callback?
            ) {
                // Grants geolocation to any origin that asks; the false retain flag means the
                // grant is not remembered for later prompts.
                callback?.invoke(origin, true, false)
                super.onGeolocationPermissionsShowPrompt(origin, callback)
            }
        }

        binding.  webView.addJavascriptObject(object : Any() {
            @JavascriptInterface
            fun QRCodeScanAction(data: Any?, handler: CompletionHandler<Any>) {
                Log.d("bxp", "QRCodeScanAction")
            }

            @JavascriptInterface
            fun jsRequest(data: Any, handler: CompletionHandler<Any>) {
                Log.d("bxp", "jsRequest" + data)
                var json: JSONObject = data as JSONObject
                var url =
                    "" + (json.get("url")) + (json.get("path"))
                var method: String = json.get("method").toString()
                var encoding: String = json.get("encoding").toString()
                var headers: JSONObject = json.get("headers") as JSONObject
                var headersMap: MutableMap<String, String> = mutableMapOf()
                var iterator = headers.keys()
                while (iterator.hasNext()) {
                    val key: String = iterator.next()
                    val value = headers.get(key) as String
                    headersMap.put(key, value)
                }
                var params: JSONObject = json.get("params") as JSONObject
                Log.d("bxp", "encoding" + encoding)
                // Anything but "POST" is sent as a GET; a POST is sent as JSON only when encoding
                // is "JSONEncoding", and as a form otherwise.
                if (method == "POST") {
                    if (encoding == "JSONEncoding") {
                        var request: RxHttpJsonParam = RxHttp.postJson(url)
                        request.addAllHeader(headersMap)
                        Log.d("bxp", "params" + params)
                        // The org.json params are turned into text and parsed again so the Gson
                        // JsonObject that RxHttp's JSON body expects can take them.
                        var map: JsonElement = JsonParser().parse(params.toString())
                        request.addAll(map as JsonObject)
                        request.asOkResponse()
                            .subscribe(Consumer { it ->
                                handler.complete(dealData(it))
                            }, Consumer { it ->
                                Log.d("bxp", "请求异常" + it)
                                handler.complete(it.toString())
                            })
                    } else {
                        var request: RxHttpFormParam = RxHttp.postForm(url)
                        request.addAllHeader(headersMap)

                        Log.d("bxp", "params" + params)
                        // An empty params object adds no form fields.
                        if (params.toString() != "{}") {
                            var iterator2 = params.keys()
                            while (iterator2.hasNext()) {
                                val key: String = iterator2.next()
                                val value = params.get(key)
                                request.add(key, value)
                            }
                        } else {
                            Log.d("bxp", "参数为空")
                        }

                        Log.d("bxp", "request" + request.headers + params)
                        request.asOkResponse().subscribe(Consumer {
                            handler.complete(dealData(it))
                        }, Consumer {
                            Log.d("bxp", "请求异常" + it)
                            handler.complete(it.toString())
                        })
                    }
                } else {
                    // For a GET the headers and params are read from json again and each param is
                    // added to the request through add.
                    var request: RxHttpNoBodyParam = RxHttp.get(url)
                    var headers = json.get("headers") as JSONObject
                    var iterator1 = headers.keys()
                    while ((iterator1.hasNext())) {
                        val key: String = iterator1.next()
                        request.addHeader(key, headers.get(key) as String)
                    }
                    var params = json.get("params") as JSONObject
                    var iterator2 = params.keys()
                    while (iterator2.hasNext()) {
                        val key: String = iterator2.next()
                        request.add(key, params.get(key))
                    }
                    request.asOkResponse().subscribe(Consumer {
                        handler.complete(dealData(it))
                    }, Consumer {
                        Log.d("bxp", "请求异常" + it)
                        handler.complete(it.toString())
                    })
                }
            }

            @JavascriptInterface
            fun getLocation(data: Any?, handler: CompletionHandler<Any>) {
                Log.d("bxp", "getLocation" + data)
                locationHandler = object : Handler() {
                    override fun handleMessage(msg: Message) {
                        super.handleMessage(msg)
                        if (msg.what == 1) {
                            var position = msg.obj as Position
                            handler.complete(JSONObject().put("latitude", position.latitude).put("longitude", position.longitude))
                        }
                    }
                }
                if (!locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    runOnUiThread { openGPSDialog() }
                }
                getDeviceLocation()
            }

            @JavascriptInterface
            fun addAlias(data: Any?, handler: CompletionHandler<Any>) {
                Log.d("bxp", "添加别名" + data)
                var data: JSONObject = data as JSONObject
                var alias = data.get("alias")
                Log.d("bxp", "添加别名" + alias)
                pushService.addAlias(alias.toString(), object : CommonCallback {
                    override fun onSuccess(response: String) {
                        Log.e("bxp", "onSuccess: " + "别名添加成功")
                    }

                    override fun onFailed(errorCode: String, errorMsg: String) {
                        Log.e("bxp", "onSuccess: " + "别名添加失败=" + errorCode + ",s1")
                    }
                })
            }

            @JavascriptInterface
            fun removeAlias(data: Any?, handler: CompletionHandler<Any>) {
                Log.d("bxp", "移除别名" + data)
                var data: JSONObject = data as JSONObject
                var alias = data.get("alias")
                Log.d("bxp", "移除别名" + alias)
                pushService.removeAlias(alias.toString(), object : CommonCallback {
                    override fun onSuccess(response: String) {
                        Log.d("bxp", "移除别名成功")
                    }

                    override fun onFailed(errorCode: String, errorMsg: String) {
                        Log.d("bxp", "移除别名失败")
                    }
                })
            }

            @JavascriptInterface
            fun checkVersion(data: Any?, handler: CompletionHandler<Any>) {
                Log.d("bxp", "checkVersion" + data)
                var json: JSONObject = data as JSONObject
                try {
                    var versionInfo: JSONObject = json.get("versionInfo") as JSONObject
                    var updateInfo = versionInfo.get("androidUpdateInfo").toString()
                    var versionCode = versionInfo.get("androidVersionCode").toString()
                    json.get("host").toString()
                    var isForce = versionInfo.get("androidIsForce").toString()
                    var downloadUrl = versionInfo.get("downloadUrl").toString()
                    val packageInfo: PackageInfo = applicationContext
                        .getPackageManager()
                        .getPackageInfo(applicationContext.getPackageName(), 0)
                    val versionName: String = packageInfo.versionName
                    if (compareVersion(versionCode, versionName) > 0) {
                        Log.d("bxp", "打开下载弹框")
                        runOnUiThread {
                            // androidIsForce "0" gives an optional update; every other value makes
                            // it forced.
                            if (isForce != "0") {
                                showUpdateDialog(VersionEntity("true", downloadUrl, updateInfo))
                            } else {
                                showUpdateDialog(VersionEntity("false", downloadUrl, updateInfo))
                            }
                        }
                    } else {
                        Toast.makeText(this@MainActivity, "已经是最新版本", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    Log.d("bxp", "解析异常" + e)
                }
            }

            @JavascriptInterface
            fun getVersion(data: Any?, handler: CompletionHandler<Any>) {
                try {
                    val packageInfo: PackageInfo = applicationContext
                        .getPackageManager()
                        .getPackageInfo(applicationContext.getPackageName(), 0)
                    val versionName = packageInfo.versionName
                    Log.d("bxp", "versionname$versionName")
                    handler.complete(versionName)
                } catch (e: java.lang.Exception) {
                    Log.e("VersionInfo", "Exception", e)
                }
            }

            @JavascriptInterface
            fun confirmUpLoadVideo(data: Any, handler: CompletionHandler<Any>) {
                // The handler is kept in a field so postFile's response callback can signal it. A
                // what=1 message with "success" or "fail" completes the page's call with
                // {"result":"success"} or {"result":"fail"}.
                confirmHandler = object : Handler() {
                    override fun handleMessage(msg: Message) {
                        super.handleMessage(msg)
                        if (msg.what == 1) {
                            var jsonString: String =
                                "{\"result\":\"" + (msg.obj as String) + "\"}"
                            try {
                                var jsonObject = JSONObject(jsonString)
                                Log.d("bxp", "上传结果" + jsonObject)
                                handler.complete(jsonObject)

                            } catch (e: JSONException) {
                                Log.d("bxp", "解析异常" + e)
                            }

                        }
                    }
                }
                var json: JSONObject = data as JSONObject
                // Both fields are kept so postFile and onActivityResult can read them; "path" is
                // the local video file to upload.
                url = json.get("url").toString()
                workId = json.get("workId").toString()
                var path = json.get("path").toString()
                Log.d("bxp", "confirmUpLoadVideo" + json)
                try {
                    runOnUiThread {
                        promptDialog.showLoading("视频上传中...")
                    }
                } catch (e: Exception) {
                    Log.d("bxp", "异常" + e)
                }
                // The server path "/Help/VideoUpLoad" is added to the page's base url.
                postFile(url + "/Help/VideoUpLoad", path)
            }

            @JavascriptInterface
            fun getVideo(data: Any, handler: CompletionHandler<Any>) {
                rxPermissions!!.request(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO
                )
                    .subscribe { granted: Boolean ->
                        Log.d("bxp", "per$granted")
                        videoHandler = object : Handler() {
                            override fun handleMessage(msg: Message) {
                                super.handleMessage(msg)
                                if (msg.what == 1) {
                                    var jsonString: String =
                                        "{\"result\":\"" + (msg.obj as String) + "\"}"
                                    try {
                                        var jsonObject = JSONObject(jsonString)
                                        Log.d("bxp", "视频路径传给H5" + jsonObject)
                                        handler.complete(jsonObject)

                                    } catch (e: JSONException) {
                                        Log.d("bxp", "解析异常" + e)
                                    }

                                }
                            }
                        }

                        startActivityForResult(Intent(this@MainActivity, VideoActivity::class.java), REQUEST_VIDEO)
                    }
                Log.d("bxp", "upLoadVideo" + data)


            }

            @JavascriptInterface
            fun gotoPrivacy(data: Any, handler: CompletionHandler<Any>) {
                // PrivacyActivity gets "2" here and "1" from gotoAgreement, the same values the
                // privacy dialog's two links pass.
                var intent = Intent(applicationContext, PrivacyActivity::class.java);
                intent.putExtra("url", "2")
                startActivity(intent)
            }

            @JavascriptInterface
            fun gotoAgreement(data: Any, handler: CompletionHandler<Any>) {
                var intent = Intent(applicationContext, PrivacyActivity::class.java);
                intent.putExtra("url", "1")
                startActivity(intent)
            }

            @JavascriptInterface
            fun mapNavi(data: Any?, handler: CompletionHandler<Any>) {
            }

            @JavascriptInterface
            fun showPrivacy(data: Any?, handler: CompletionHandler<Any>) {
                var firstLogin: String? = DataHelper.getStringSF(applicationContext, "firstLogin")
                Log.d("bxp", "showPrivacy" + firstLogin)
                if ((firstLogin != null) && (firstLogin != "true")) {
                    showPrivacy()
                } else if (firstLogin == null) {
                    showPrivacy();
                }
            }
        }, null)
        binding. webView.loadUrl("file:///android_asset/h5/index.html")
    }

    /**
     * super is not called, so the Activity never closes on back by itself; the page's "back"
     * handler decides what happens.
     */
    override fun onBackPressed() {
        Log.d("bxp", "onBackPressed")
        binding. webView.callHandler("back", null as Array<Any?>?)
    }



    /**
     * Compares dot-separated versions part by part as integers and pads the shorter one with "0".
     * "1.2" against "1.10" gives -1 because 2 < 10, and "1.2" against "1.2.0" gives 0. A
     * non-numeric part makes toInt throw NumberFormatException.
     */
    fun compareVersion(aVersion: String, bVersion: String): Int {
        val aArr: List<String> = aVersion.split(".").toList()
        val bArr: List<String> = bVersion.split(".").toList()
        val maxLength = Math.max(aArr.size, bArr.size)
        var i = 0
        while (i < maxLength) {
            val a =
                if (i < aArr.size) aArr[i] else "0"
            val b =
                if (i < bArr.size) bArr[i] else "0"
            if (a.toInt() > b.toInt()) {
                return 1
            } else if (a.toInt() < b.toInt()) {
                return -1
            }
            i++
        }
        return 0
    }

    /**
     * Passing null answers the WebView's file input with no file, and clearing the field lets a
     * later chooser store a new callback.
     */
    fun cancelFilePathCallback() {
        if (mUploadCallbackAboveL != null) {
            mUploadCallbackAboveL!!.onReceiveValue(null)
            mUploadCallbackAboveL = null
        }
    }

    override fun onActivityResult(
        requestCode: Int, resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            if (mUploadCallbackAboveL != null) {
                chooseAbove(resultCode, data)
            }
        } else if (requestCode == FILE_CAMERA_RESULT_CODE) {
            if (mUploadCallbackAboveL != null) {
                // A camera app may return an intent without a URI; the photo is then in outputImage.
                chooseAbove(resultCode, data?.takeIf { it.dataString != null })
            }
        } else if (resultCode == RESULT_OK && requestCode == REQUEST_VIDEO) {
            // The result Intent must carry the "path" extra set by VideoActivity; it is passed to
            // videoHandler, which completes getVideo's call with {"result":path}.
            var path = data!!.getStringExtra("path")
            data.getStringExtra("imagePath")
            Log.d("bxp", "视频路径" + path + url)
            if (videoHandler != null) {
                var message = Message()
                message.what = 1
                message.obj = path
                videoHandler.sendMessage(message)
            }
        }
    }

    /**
     * A RESULT_OK intent with a URI hands that URI to the page. RESULT_OK with no intent means the
     * photo was written to outputImage, so it is compressed first and the compressed file's URI is
     * sent instead. Any other result answers with null.
     */
    private fun chooseAbove(resultCode: Int, data: Intent?) {
        Log.e("bxp", "返回调用方法--chooseAbove")
        if (RESULT_OK == resultCode) {
            if (data != null) {
                val dataString = data.dataString
                if (dataString != null) {
                    val results: Array<Uri> = arrayOf(Uri.parse(dataString))
                    if (mUploadCallbackAboveL != null) {
                        mUploadCallbackAboveL!!.onReceiveValue(results)
                    }
                }
            } else {

                // The compression runs asynchronously; if it fails, the file input is answered
                // with null through cancelFilePathCallback.
                Luban.compress(this, outputImage)
                    .putGear(Luban.THIRD_GEAR)
                    .launch(object : OnCompressListener {
                        override fun onStart() {
                            Log.d("bxp", "压缩开始")

                        }

                        override fun onSuccess(file: File) {
                            Log.d("bxp", "压缩成功")
                            Log.d("bxp", "压缩大小" + file.length() + file.getAbsoluteFile())
                            try {
                                if (mUploadCallbackAboveL != null) {
                                    var uri: Uri = Uri.fromFile(file)
                                    mUploadCallbackAboveL!!.onReceiveValue(arrayOf(uri))
                                }
                            } catch (e: Exception) {
                                Log.d("bxp", "异常" + e)
                            }

                        }

                        override fun onError(e: Throwable) {
                            Log.d("bxp", "压缩失败" + e)
                            cancelFilePathCallback()
                        }
                    })
            }
        } else {
            if (mUploadCallbackAboveL != null) {
                mUploadCallbackAboveL!!.onReceiveValue(null)
            }
        }
    }


    private fun takePhoto() {
        // Lets the user pick any openable file type; the result returns under
        // FILE_CHOOSER_RESULT_CODE.
        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.type = "*/*"
        i.addCategory(Intent.CATEGORY_OPENABLE)
        startActivityForResult(i, FILE_CHOOSER_RESULT_CODE)
    }

    private fun takeCamera() {
        val i = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        // The same cache file is used for every photo, so each capture overwrites the previous
        // one.
        outputImage = File(externalCacheDir, "output_image.jpg")
        Log.d("bxp", "大小" + outputImage.length() + outputImage.absoluteFile)
        // FileProvider.getUriForFile throws IllegalArgumentException unless a provider with the
        // authority packageName + ".FileProvider" is declared for this app.
        val imageUri: Uri = FileProvider.getUriForFile(
            this,
            Tools.getAppPackageName(this) + ".FileProvider",
            outputImage
        )
        i.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
        startActivityForResult(i, FILE_CAMERA_RESULT_CODE)
    }

    /**
     * The dialog cannot be cancelled by back or by tapping outside, so every way out goes through
     * one of the three items and the file-input callback is always answered.
     */
    private fun openSelect() {
        val dialog: AlertDialog = AlertDialog.Builder(this)
            .setTitle("请选择")
            .setItems(stringArray) { dialog, which ->
                when (which) {
                    0 -> {
                        takeCamera()
                    }
                    1 -> {
                        takePhoto()
                    }
                    else -> cancelFilePathCallback()
                }
                dialog.dismiss()
            }.create()
        dialog.setCancelable(false)
        dialog.show()
    }


    /**
     * From API 23 on, only the permissions not yet granted are requested with code 0; when all are
     * granted, or on older versions, the WebView loads straight away.
     */
    fun setPermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            val mPermissionList: MutableList<String> = ArrayList()
            for (perm in permissions) {
                if (checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                    mPermissionList.add(perm)
                }
            }
            if (mPermissionList.size > 0) {
                val permissions = mPermissionList.toTypedArray()
                requestPermissions(permissions, 0)
            } else {
                loadWebView()
            }
        } else {
            loadWebView()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The WebView loads after a code-0 request whatever the grant results are.
        if (requestCode == 0) {
            loadWebView()
        }
    }


    /**
     * Agreeing stores firstLogin "true"; declining stores "false" and ends the process.
     */
    private fun showPrivacyDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("用户协议和隐私政策")
        builder.setMessage(R.string.privacy_tips)
        builder.setPositiveButton("同意") { dialog, which ->
            dialog.dismiss()
            DataHelper.setStringSF(this@MainActivity, "firstLogin", "true")
        }
        builder.setNegativeButton(
            "暂不使用"
        ) { dialog, which ->
            DataHelper.setStringSF(this@MainActivity, "firstLogin", "false")
            dialog.dismiss()
            android.os.Process.killProcess(android.os.Process.myPid())
            exitProcess(0)
        }
        builder.show()
    }


    /**
     * Shows the privacy text in a custom layout with tappable titles; agreeing stores firstLogin
     * "true", and declining stores "false" and ends the process.
     */
    fun showPrivacy() {

        val builder = android.app.AlertDialog.Builder(this)
        val alertView =
            LayoutInflater.from(this).inflate(R.layout.privacy_dialog, null)
        val textView = alertView.findViewById<TextView>(R.id.context_tv)
        val yes_tv = alertView.findViewById<TextView>(R.id.yes_tv)
        val cancel_tv = alertView.findViewById<TextView>(R.id.no_tv)
        val alertDialog = builder.create()
        alertDialog.setCancelable(false);
        alertDialog.show()

        yes_tv.setOnClickListener { v ->
            alertDialog.dismiss()
            DataHelper.setStringSF(this@MainActivity, "firstLogin", "true")
        }
        cancel_tv.setOnClickListener { v ->
            alertDialog.dismiss()
            DataHelper.setStringSF(this@MainActivity, "firstLogin", "false")
            android.os.Process.killProcess(android.os.Process.myPid())
            exitProcess(0)
        }
        val dialogWindow = alertDialog.getWindow()
        if (dialogWindow != null) {
            val layoutParams = dialogWindow.getAttributes()
            // The width is in pixels, so the dialog's size on screen depends on the display
            // density.
            layoutParams.width = 700
            dialogWindow.setAttributes(layoutParams)
            dialogWindow.setContentView(alertView)
            dialogWindow.setGravity(Gravity.CENTER)
            dialogWindow.setBackgroundDrawableResource(R.drawable.yuan_sharp);
        }

        val mHtmlStr = resources.getString(
            R.string.privacy_tips
        )
        val mSpannableString: SpannableString = SpannableString(mHtmlStr)
        val mForegroundColorSpan: ForegroundColorSpan = ForegroundColorSpan(
            ContextCompat.getColor(
                applicationContext,
                R.color.privacy_sure
            )
        )
        val mAbsoluteSizeSpan = AbsoluteSizeSpan(18, true)
        val clickableAgreement: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                var intent = Intent(applicationContext, PrivacyActivity::class.java)
                intent.putExtra("url", "1")
                startActivity(intent)
            }
        }
        val clickablePrivacy: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                var intent = Intent(applicationContext, PrivacyActivity::class.java)
                intent.putExtra("url", "2")
                startActivity(intent)
            }
        }
        // If either title is missing from privacy_tips, indexOf returns -1 and setSpan throws
        // IndexOutOfBoundsException.
        val mIndexA: Int = mHtmlStr.indexOf("《用户协议》")
        val mIndexB: Int = mHtmlStr.indexOf("《隐私政策》")
        mSpannableString.setSpan(
            clickableAgreement,
            mIndexA,
            mIndexA + "《用户协议》".length,
            Spanned.SPAN_EXCLUSIVE_INCLUSIVE
        )
        mSpannableString.setSpan(
            clickablePrivacy,
            mIndexB,
            mIndexB + "《隐私政策》".length,
            Spanned.SPAN_EXCLUSIVE_INCLUSIVE
        )
        textView.setHighlightColor(ContextCompat.getColor(this, android.R.color.transparent))
        // Without LinkMovementMethod the ClickableSpans would get no taps; the transparent
        // highlight hides the press color.
        textView.setMovementMethod(LinkMovementMethod.getInstance())
        textView.setText(mSpannableString)
    }

    /**
     * A forced update hides the cancel button, so the dialog can only be left through the download
     * row. An optional update also shows the store row when a download URL is present.
     */
    private fun showUpdateDialog(versionDataEntity: VersionEntity) {
        val builder = android.app.AlertDialog.Builder(this)
        val alertView =
            LayoutInflater.from(this).inflate(R.layout.update_dialog_layout, null)
        val textView = alertView.findViewById<TextView>(R.id.content)
        val cancel_tv = alertView.findViewById<TextView>(R.id.cancel_update)
        val url_lin = alertView.findViewById<LinearLayout>(R.id.lin_url_update)
        val store_lin = alertView.findViewById<LinearLayout>(R.id.lin_store_update)
        textView.setText(
            Html.fromHtml(
                versionDataEntity.getDescription()
            )
        )
        if (versionDataEntity.getForce() == "true") {
            cancel_tv.setVisibility(View.GONE)
        } else {
            if (!(versionDataEntity.getDownloadUrl()).equals("")) {
                store_lin.setVisibility(View.VISIBLE)
            }
        }
        val alertDialog = builder.create()
        alertDialog.setCancelable(false);
        alertDialog.show()
        val dialogWindow = alertDialog.getWindow()
        if (dialogWindow != null) {
            val layoutParams = dialogWindow.getAttributes()
            layoutParams.width = 700
            dialogWindow.setAttributes(layoutParams)
            dialogWindow.setContentView(alertView)
            dialogWindow.setGravity(Gravity.CENTER)
            dialogWindow.setBackgroundDrawableResource(R.drawable.yuan_sharp);
        }

        cancel_tv.setOnClickListener { v ->
            alertDialog.dismiss()
        }
        store_lin.setOnClickListener { v ->
        }
        url_lin.setOnClickListener { v ->
            alertDialog.dismiss()
            if (versionDataEntity.getDownloadUrl() != null && versionDataEntity.getDownloadUrl() != "") {
                applicationContext
                    .getPackageManager()
                    .getPackageInfo(applicationContext.getPackageName(), 0)
                val downloadUrl = versionDataEntity.getDownloadUrl()
                downloadApk(if (downloadUrl.contains("://")) downloadUrl else "https://" + downloadUrl)
            }
        }
    }


    /**
     * The URL is handed to whatever app handles ACTION_VIEW; nothing is downloaded inside this
     * Activity.
     */
    private fun downloadApk(url: String) {
        Toast.makeText(this@MainActivity, "正在下载更新...", Toast.LENGTH_SHORT).show()
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(intent)
    }

    /**
     * Builds a fresh client for each request. Its listener wraps the fix in a Position and sends
     * it as a what=1 Message to locationHandler, which getLocation sets first. A null location
     * makes the listener throw.
     */
    fun getDeviceLocation() {
        Log.d("bxp", "getDeviceLocation")
        val mListener: BDAbstractLocationListener =
            object : BDAbstractLocationListener() {
                override fun onReceiveLocation(location: BDLocation?) {
                    Log.d("bxp", "定位错误码" + location!!.getLocType())
                    val latitude: Double = location.getLatitude()
                    val longitude: Double = location.getLongitude()
                    Log.d("bxp", "经度" + longitude + "纬度" + latitude)
                    if (locationHandler != null) {
                        var message = Message()
                        message.what = 1
                        var position: Position = Position(latitude, longitude)
                        message.obj = position
                        locationHandler.sendMessage(message)
                    }
                }
            }
        mLocationClient = LocationClient(applicationContext)
        mLocationClient!!.registerLocationListener(mListener)
        val option = LocationClientOption()
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy)

        option.setScanSpan(0)

        option.setOpenGps(true)
        option.setLocationNotify(false)
        option.setIgnoreKillProcess(false)
        option.SetIgnoreCacheException(false)
        // The value is in milliseconds: 300000 ms is five minutes.
        option.setWifiCacheTimeOut(300000)
        option.setEnableSimulateGps(false)
        option.setNeedNewVersionRgc(true)
        mLocationClient!!.setLocOption(option)
        if (mLocationClient!!.isStarted()) {
            mLocationClient!!.restart()

        } else {
            mLocationClient!!.start()
        }

    }

    fun openGPSDialog() {
        AlertDialog.Builder(this)
            .setTitle("请打开GPS连接")
            .setMessage("为了提高定位的准确度，更好的为您服务，请打开GPS")
            .setPositiveButton("设置",
                DialogInterface.OnClickListener { dialog, which ->
                    val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    // Request code 0 has no case in onActivityResult, so returning from the
                    // settings screen does nothing more.
                    startActivityForResult(intent, 0)
                })
            .setNegativeButton("取消",
                DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() })
            .show()
    }

    /**
     * Used by RxHttp for every jsRequest call: 60-second connect, read and write timeouts.
     */
    fun getDefaultOkHttpClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Each call resets the configuration to defaults, which sets the font scale back to 1, so text
     * sizes do not follow the system font-size setting.
     */
    override fun getResources(): Resources {
        val resources = super.getResources()
        val configuration: Configuration =
            Configuration()
        configuration.setToDefaults()
        resources.updateConfiguration(configuration, resources.getDisplayMetrics())
        return resources
    }


    /**
     * Reading the body with string() consumes it, so it can be read only once. A null body makes
     * the !! throw. A body without "{" stays plain text: "ok" with code 200 gives
     * {"statusCode":200,"data":"ok"}. The LinkedHashMap keeps statusCode ahead of data.
     */
    fun dealData(it: Response): JSONObject {
        var json: JSONObject
        var response: ResponseBody? = it.body
        val result: String? = response?.string()
        Log.d("bxp", "请求结果" + it.code + result)
        var map: LinkedHashMap<String, Any?> = LinkedHashMap()
        var gson = Gson()
        var data: Any?
        var resultString: String
        if ((result)!!.contains("{")) {
            map.put("statusCode", it.code)
            // A body containing "{" is parsed as JSON, and kept as text when it is not JSON. Gson
            // turns its numbers into Double, so {"a":1} comes back as
            // {"statusCode":200,"data":{"a":1.0}}.
            data = try {
                gson.fromJson(result, Any::class.java)
            } catch (e: JsonParseException) {
                result
            }
            map.put("data", data)
        } else {
            map.put("statusCode", it.code)
            data = result
            map.put("data", data)
        }
        resultString = gson.toJson(map)
        json = JSONObject(resultString)
        Log.d("bxp", "结果" + resultString)
        return json
    }


    /**
     * Sends the file at fileUrl as a multipart POST, with workId in the "WorkId" field and the
     * file in the "FileStr" part named "1.mp4". It uses its own client with shorter connect and
     * write timeouts than the RxHttp one.
     */
    fun postFile(url: String, fileUrl: String?) {
        Log.d("bxp", "videoUrl" + url)
        val mediaType: MediaType? = "application/octet-stream".toMediaTypeOrNull()
        val file: File = File(fileUrl)
        val requestBody: RequestBody = RequestBody.create(
            mediaType, file
        )
        val multipartBody: MultipartBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("WorkId", workId)
            .addFormDataPart("FileStr", "1.mp4", requestBody)
            .build()
        val request = Request.Builder()
            .url(url)
            .post(multipartBody)
            .build()
        val client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build()
        val call = client.newCall(request)
        call.enqueue(object : Callback {
            // These callbacks run on an OkHttp worker thread, so the dialog and the Toast are
            // handled on the UI thread. A failure answers the page with {"result":"fail"}.
            fun failed(text: String) {
                runOnUiThread {
                    promptDialog.dismissImmediately()
                    Toast.makeText(applicationContext, text, Toast.LENGTH_SHORT).show()
                }
                confirmHandler.sendMessage(Message.obtain(confirmHandler, 1, "fail"))
            }

            override fun onFailure(call: Call, e: IOException) {
                Log.d("bxp", "上传视频失败" + e)
                failed("请求失败2")
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    Log.d("bxp", "上传视频返回" + response)
                    val body = response.body!!.string()
                    Log.d("bxp", "上传视频" + body)

                    // Success is judged only by a non-empty body; the HTTP status code is not
                    // checked.
                    if (body == null || body == "") {
                        failed("请求失败")
                    } else {
                        runOnUiThread {
                            // The loading dialog is closed on the UI thread.
                            promptDialog.dismissImmediately()
                            Toast.makeText(applicationContext, "上传成功", Toast.LENGTH_SHORT).show()
                        }
                        if (confirmHandler != null) {
                            var message = Message()
                            message.what = 1
                            message.obj = "success"
                            confirmHandler.sendMessage(message)
                        }

                    }

                } catch (e: Exception) {
                    Log.d("bxp", "异常" + e)
                    failed("请求失败1")
                }
            }
        })
    }

}

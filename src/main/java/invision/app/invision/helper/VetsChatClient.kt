/*
 * Keeps one shared chat session in companion fields and runs a login against an SDK backend.
 * initialize picks the backend host from the environment, unregisters the Twilio FCM token and
 * then posts a login. The login callback stores the token, Twilio token and user, and then asks
 * TwilioHelper to create a channel. openChatActivity runs the same login with a channel SID, a
 * configuration and an activity, and communication starts HomeActivity. logout sends the stored
 * token as a bearer header, so it only carries a real token after a login callback has run.
 */
package invision.app.invision.helper

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.widget.Toast
import invision.app.invision.chatsdk.HomeActivity
import invision.app.invision.model.ResponseWrapper
import invision.app.invision.model.RetrofitBaseCallBack
import invision.app.invision.model.SdkUser
import invision.app.invision.model.TokenUserDetails
import invision.app.invision.retrofit.RetrofitClient

class VetsChatClient {
    companion object {

        /**
         * This class never writes it, so it stays false unless code elsewhere sets it.
         */
        var isChatActivityOpen: Boolean = false
        /**
         * Only the login callbacks assign it, so reading it before the first successful login
         * throws UninitializedPropertyAccessException.
         */
        lateinit var sdkUser: SdkUser
        /**
         * Each successful login overwrites it, and logout reads it.
         */
        var token: String = ""
        var twilioToken: String = ""
        /**
         * This class never assigns it, because the parameters named configuration in the methods
         * below shadow it.
         */
        var configuration: Configuration? = null
        /**
         * It is set before any connectivity check in initialize and openChatActivity, so it
         * updates even when the device is offline.
         */
        var apiKey: String = ""


        fun initialize(
                firstName: String,
                lastName: String,
                email: String,
                udid: String,
                deviceToken: String,
                apiKey: String,
                environment: Environment,
                context: Context,
        ) {
            // The explicit this is needed because the parameter of the same name shadows the
            // field.
            this.apiKey = apiKey
            // isWiFiConnected accepts any network. Offline it only toasts, and nothing else
            // happens: BASE_URL stays as it was, FCM is not unregistered and no login is sent.
            if (ConnectionHelper.isWiFiConnected(context)) {
                // The host is chosen here before the login below builds its request, so a later
                // initialize with another environment changes the host for later calls.
                when (environment) {
                    Environment.Development -> RetrofitClient.BASE_URL =
                            "https://dev.sdkbackend.example/api/"
                    Environment.Production -> RetrofitClient.BASE_URL =
                            "https://sdkbackend.example/api/"
                    Environment.Local -> RetrofitClient.BASE_URL = "http://172.16.1.62/vetsplus/public/api/"
                }

                // The safe call in unregisterFCM makes this a no-op when
                // TwilioHelper.getInstance() returns null.
                unregisterFCM()

                callSdkLoginApi(firstName, lastName, email, udid, deviceToken, apiKey, context)
            }
        }

        // Logs in to the SDK backend and creates the Twilio channel
        private fun callSdkLoginApi(
                firstName: String,
                lastName: String,
                email: String,
                udid: String,
                deviceToken: String,
                apiKey: String,
                context: Context,
        ) {
            // Both login overloads build the same map, with dev_type fixed to android and
            // app_version read from the host package.
            val params: HashMap<String, Any> = HashMap()
            params["first_name"] = firstName
            params["last_name"] = lastName
            params["email"] = email
            params["udid"] = udid
            params["device_token"] = deviceToken
            params["api_key"] = apiKey
            params["dev_type"] = "android"
            params["app_version"] = getVersionName(context)

            // Connectivity is checked again here. If it was lost after the caller's check, the
            // request is skipped with no toast.
            if (ConnectionHelper.isWiFiConnected(context)) {
                ApiUtils.getApiClient().sdkLogin(params)
                        .enqueue(object : RetrofitBaseCallBack<ResponseWrapper<TokenUserDetails>>() {
                            override fun onResponse(
                                    wrapper: ResponseWrapper<TokenUserDetails>?,
                                    error: Error?,
                            ) {
                                if (error == null) {
                                    // A non-error response must carry data, token and twilioToken;
                                    // if any is null, the !! throws inside the callback and no
                                    // channel is created.
                                    val tokenUserDetails = wrapper?.data!!
                                    token = tokenUserDetails.token!!
                                    twilioToken = tokenUserDetails.twilioToken!!
                                    // This is the first write that makes the lateinit sdkUser
                                    // readable.
                                    sdkUser = tokenUserDetails.user


                                    // Unlike unregisterFCM, this uses !!, so a null instance
                                    // throws inside the callback after the tokens are already
                                    // stored.
                                    TwilioHelper.getInstance()!!
                                            .createChannel(context, twilioToken, deviceToken)
                                } else {
                                    // Only the error path reports to the user, using the context
                                    // captured from the caller, which this callback keeps alive
                                    // until it runs.
                                    Toast.makeText(
                                            context,
                                            "Something Went Wrong",
                                            Toast.LENGTH_LONG
                                    ).show()
                                }
                            }
                        })
            }
        }


        // Logs in to the SDK backend and creates the Twilio channel for the given activity and configuration
        private fun callSdkLoginApi(
                firstName: String,
                lastName: String,
                email: String,
                udid: String,
                deviceToken: String,
                apiKey: String,
                context: Context,
                channelSid: String,
                configuration: Configuration,
                activity: Activity,
        ) {
            val params: HashMap<String, Any> = HashMap()
            params["first_name"] = firstName
            params["last_name"] = lastName
            params["email"] = email
            params["udid"] = udid
            params["device_token"] = deviceToken
            params["api_key"] = apiKey
            params["dev_type"] = "android"
            params["app_version"] = getVersionName(context)

            if (ConnectionHelper.isWiFiConnected(context)) {
                ApiUtils.getApiClient().sdkLogin(params)
                        .enqueue(object : RetrofitBaseCallBack<ResponseWrapper<TokenUserDetails>>() {
                            override fun onResponse(
                                    wrapper: ResponseWrapper<TokenUserDetails>?,
                                    error: Error?,
                            ) {
                                if (error == null) {
                                    // The same !! rules hold as in the other overload: a missing
                                    // data, token or twilioToken throws here, and no channel is
                                    // created.
                                    val tokenUserDetails = wrapper?.data!!
                                    token = tokenUserDetails.token!!
                                    twilioToken = tokenUserDetails.twilioToken!!
                                    sdkUser = tokenUserDetails.user


                                    // This is the createChannel overload that also takes the
                                    // activity, the channel SID and the configuration passed into
                                    // openChatActivity.
                                    TwilioHelper.getInstance()!!
                                            .createChannel(
                                                    activity,
                                                    context,
                                                    twilioToken,
                                                    deviceToken,
                                                    channelSid,
                                                    configuration
                                            )
                                } else {
                                    Toast.makeText(
                                            context,
                                            "Something Went Wrong",
                                            Toast.LENGTH_LONG
                                    ).show()
                                }
                            }
                        })
            }
        }

        private fun getVersionName(context: Context): String {
            // Reads the host app's own package with flags 0, and runs each time a login map is
            // built.
            val packageInfo: PackageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            return packageInfo.versionName
        }

        /**
         * Offline it does nothing and shows no message. The configuration goes in the extra
         * "config", so it must be a type that Intent.putExtra accepts, such as Serializable or
         * Parcelable.
         */
        fun communication(configuration: Configuration, activity: Activity) {

            if (ConnectionHelper.isWiFiConnected(activity)) {
                activity.startActivity(
                        Intent(activity, HomeActivity::class.java).putExtra(
                                "config",
                                configuration
                        )
                )
            }
        }

        fun openChatActivity(
                firstName: String,
                lastName: String,
                email: String,
                udid: String,
                deviceToken: String,
                apiKey: String,
                context: Context,
                channelSid: String,
                configuration: Configuration,
                activity: Activity,
        ) {
            // Unlike initialize, this does not set RetrofitClient.BASE_URL, so the login uses
            // whatever host is already set there.
            this.apiKey = apiKey

            if (ConnectionHelper.isWiFiConnected(context)) {
                unregisterFCM()
            }

            // This call runs even offline, but the overload checks connectivity itself and then
            // skips the request without a toast.
            callSdkLoginApi(
                    firstName,
                    lastName,
                    email,
                    udid,
                    deviceToken,
                    apiKey,
                    context,
                    channelSid,
                    configuration,
                    activity
            )
        }

        fun unregisterFCM() {
            TwilioHelper.getInstance()?.unregisterFcmToken()
        }

        fun logout() {
            // The bearer header uses the token from the last successful login. Nothing here clears
            // token, twilioToken or sdkUser.
            ApiUtils.getApiClient().logout("Bearer $token")
                    .enqueue(object : RetrofitBaseCallBack<ResponseWrapper<Any>>() {
                        // The body is empty, so success and failure of logout are both ignored and
                        // the session fields keep their values.
                        override fun onResponse(wrapper: ResponseWrapper<Any>?, error: Error?) {

                        }
                    })
        }


    }

}

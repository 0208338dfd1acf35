/*
 * Holds one lazily created Retrofit instance for the notification server, shared through
 * Api.get(). The client comes from ClientBuilder and gets longer timeouts plus a header
 * interceptor, with RxJava2 call adapting and Gson conversion.
 */
package com.dorvivia.bravania.notification.api

import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class Api (){
    companion object Factory {
        private var instance : Api? = null

        /**
         * The outer check skips the lock once the instance exists. The inner check stops two
         * threads that both saw null from each building an instance.
         */
        fun get(): Api {
            if (instance == null) {
                synchronized(Api::class) {
                    if (instance == null) {
                        instance = Api()
                    }
                }
            }
            return instance as Api
        }
    }

    val retrofit : Retrofit

    private fun configure(builder: OkHttpClient.Builder): OkHttpClient.Builder {
        builder.addInterceptor(HeaderInterceptor())
        return builder
    }

    init{
        val builder = ClientBuilder.build()
        builder.connectTimeout(2, TimeUnit.MINUTES)
        builder.readTimeout(1, TimeUnit.MINUTES)
        val client = configure(builder).build()

        // The notification.server.url system property overrides the base URL; otherwise the
        // built-in default is used.
        retrofit = Retrofit.Builder().client(client)
            .baseUrl(System.getProperty("notification.server.url", "http://203.0.113.10:8080/"))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }


    /**
     * Adds a JSON Content-Type header to every outgoing request before passing it on down the
     * chain.
     */
    private class HeaderInterceptor: Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val builder = chain.request().newBuilder()
            builder.addHeader("Content-Type", "application/json")
            return chain.proceed(builder.build())
        }
    }
}

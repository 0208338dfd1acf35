package com.dorvivia.bravania.notification.api

import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit

class Api (){
    companion object Factory {
        private var instance : Api? = null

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
        builder.a(HeaderInterceptor())
        return builder
    }

    init{
        val builder = UnsafeOkHttpClient.build()
        builder.c(2, TimeUnit.MINUTES)
        builder.I(1, TimeUnit.MINUTES)
        val client = configure(builder).build()

        retrofit = Retrofit.Builder().client(client)
            .baseUrl("http://203.0.113.10:8080/")
            .addCallAdapterFactory(p.z.a.g_2.d())
            .addConverterFactory(p.a0.a.a.f())
            .build()
    }


    private class HeaderInterceptor: Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val builder = chain.request().newBuilder()
            builder.a("Content-Type", "application/json")
            return chain.proceed(builder.build())
        }
    }
}

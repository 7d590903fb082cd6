/*
 * Provides the two app-wide singletons built from the Application: the Room database and the
 * Retrofit WebService.
 */
package uk.co.solrinex.multiapp.di

import android.app.Application
import androidx.room.Room
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import uk.co.solrinex.R
import uk.co.solrinex.multiapp.data.local.db.AppDatabase
import uk.co.solrinex.multiapp.data.remote.services.WebService

/**
 * Retrofit needs a base URL that ends with a slash, whichever source supplies it. Responses are
 * parsed by Gson, and service methods can return RxJava 2 types.
 */
@Module
class AppModule {
    /**
     * Room throws when it opens a database whose version changed and no migration is registered;
     * this builder registers none.
     */
    @Provides
    @Singleton
    fun provideDatabase(application: Application): AppDatabase =
        Room.databaseBuilder(application, AppDatabase::class.java, "multiapp.db").build()

    /** The server's address is the server_url setting; the system property server.url overrides it. */
    @Provides
    @Singleton
    fun provideWebService(application: Application): WebService =
        Retrofit.Builder()
            .baseUrl(System.getProperty("server.url") ?: application.getString(R.string.server_url))
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(WebService::class.java)
}

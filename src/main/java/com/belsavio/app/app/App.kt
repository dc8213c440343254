/*
 * Builds the app's process-wide objects once, when the Application is created, and exposes them
 * through the companion object. onCreate sets up crash reporting, stores the instance and starts
 * the preference manager. It then builds an OkHttp-backed Retrofit client, creates the API and one
 * shared repository, and builds five view models over it. Last, it configures the image loader and
 * fetches remote config. Every lateinit member is only usable after onCreate has run; reading one
 * earlier throws UninitializedPropertyAccessException.
 */
package com.belsavio.app.app

import android.app.Application
import android.content.Context
import android.content.res.Resources
import android.util.Log

import com.belsavio.app.R
import com.belsavio.app.data.BelsavioRepository
import com.belsavio.app.data.pref.GlobalPreferManager
import com.belsavio.app.data.remote.BelsavioApi
import com.belsavio.app.ui.home.HomeViewModel
import com.belsavio.app.ui.login.LoginViewModel
import com.belsavio.app.ui.myads.MyAdViewModel
import com.belsavio.app.ui.placead.PlaceAdViewModel
import com.belsavio.app.ui.subcats.SubCatsViewModel
import com.crashlytics.android.Crashlytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.nostra13.universalimageloader.core.assist.QueueProcessingType

import io.fabric.sdk.android.Fabric

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class App : Application() {

    companion object {

        /**
         * One repository instance is handed to every view model in initViewModels, so they all
         * work over the same API client.
         */
        lateinit var belsavioRepository: BelsavioRepository
        private lateinit var retrofit: Retrofit
        private lateinit var belsavioApi: BelsavioApi
        private lateinit var loginViewModel: LoginViewModel
        private lateinit var homeViewModel: HomeViewModel
        private lateinit var placeAdViewModel: PlaceAdViewModel
        private lateinit var subCatsViewModel: SubCatsViewModel
        private lateinit var myAdViewModel: MyAdViewModel

        /**
         * Assigned in onCreate and readable from anywhere, which lets static helpers such as res
         * reach application resources without a Context argument.
         */
        lateinit var instance: App
            private set
        /**
         * Shared display settings built in initImageLoader, for callers that pass them to
         * ImageLoader display calls.
         */
        lateinit var options: DisplayImageOptions

        /**
         * Re-read on each access from the stored instance, so it follows the current resources and
         * fails before onCreate has set instance.
         */
        val res: Resources get() = instance.resources

        //Inject ViewModels
        fun injectLoginViewModel(): LoginViewModel = loginViewModel

        /**
         * Each inject function returns the same instance built once in initViewModels, so every
         * screen that injects it shares its state.
         */
        fun injectHomeViewModel(): HomeViewModel = homeViewModel

        fun injectPlaceAdViewModel(): PlaceAdViewModel = placeAdViewModel

        fun injectSubCatsViewModel(): SubCatsViewModel = subCatsViewModel

        fun injectMyAdViewModel(): MyAdViewModel = myAdViewModel

    }


    override fun onCreate() {
        super.onCreate()
        // Initialize the Crashlytics kit.
        Fabric.with(this, Crashlytics())
        
        // Set before the rest of setup so that anything below that reads App.instance or App.res
        // already finds it.
        instance = this

        // Initialize the Preference Manager
        GlobalPreferManager.initializePreferenceManager(this)

        //Initialize the App Retrofit
        val httpClient = OkHttpClient.Builder()
        // Both timeouts are 30 seconds: 30 seconds to open a connection, and at most 30 seconds of
        // waiting between reads on it.
        var connectTimeoutSeconds = 30L
        var readTimeoutSeconds = 30L

        httpClient.apply {
            connectTimeout(connectTimeoutSeconds, TimeUnit.SECONDS)
            readTimeout(readTimeoutSeconds, TimeUnit.SECONDS)
        }

        // Retrofit requires the base URL to end in "/", and endpoint paths in BelsavioApi resolve
        // against it.
        retrofit = Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .callFactory(httpClient.build())
            .baseUrl(System.getProperty("belsavio.api.url", "https://api.marketplace.example/app/api/"))
            .build()

        // Retrofit generates the implementation of the BelsavioApi interface from its annotations,
        // using the Gson converter and RxJava2 call adapter set above.
        belsavioApi = retrofit.create(BelsavioApi::class.java)

        // Must come before initViewModels, which passes belsavioRepository to every view model
        // constructor.
        belsavioRepository = BelsavioRepository(belsavioApi, null)
        //init view models
        initViewModels()

        //init Image cache with loader
        initImageLoader(applicationContext)

        //init and fetch firebase remote config
        fetchFirebaseRemoteConfig()
    }

    /**
     * Registers local defaults first, so reads of these keys return them until fetched values are
     * activated. It then asks for fresh values.
     */
    private fun fetchFirebaseRemoteConfig() {
        val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()

        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setDeveloperModeEnabled(false)
            .build()

        firebaseRemoteConfig.setConfigSettings(configSettings)

        val defaults = HashMap<String, Any>()
        defaults["force_update_required"] = false
        defaults["force_update_current_version"] = "1.0"
        defaults["force_update_store_url"] = "https://play.google.com/store/apps/details?id=com.belsavio.app"

        firebaseRemoteConfig.setDefaults(defaults)

        // 60 is the cache expiry in seconds. Fetched values only take effect after
        // activateFetched, and only on success; after a failed fetch the defaults or earlier
        // activated values remain.
        firebaseRemoteConfig.fetch(60).addOnCompleteListener {
            if (it.isSuccessful) {
                Log.d("FLEET", "remote config is fetched.")
                firebaseRemoteConfig.activateFetched()
            }
        }
    }

    /**
     * Each view model gets the same repository, so all five must be built after belsavioRepository
     * is assigned.
     */
    private fun initViewModels() {

        loginViewModel = LoginViewModel(belsavioRepository)
        homeViewModel = HomeViewModel(belsavioRepository)
        placeAdViewModel = PlaceAdViewModel(belsavioRepository)
        subCatsViewModel = SubCatsViewModel(belsavioRepository)
        myAdViewModel = MyAdViewModel(belsavioRepository)
    }

    /**
     * Instance methods that read the companion's instance rather than this, so they return the
     * object stored in onCreate.
     */
    fun getAppContext(): Context {
        return instance.applicationContext
    }

    fun getInstance(): Context {
        return instance
    }

    private fun initImageLoader(context: Context) {
        // UNIVERSAL IMAGE LOADER SETUP
        val config = ImageLoaderConfiguration.Builder(context).apply {
            // Thread.NORM_PRIORITY is 5, so loader threads run at priority 3, below normal, and
            // image loading yields to UI work.
            threadPriority(Thread.NORM_PRIORITY - 2)
            // Keeps at most one decoded size per image URI in memory, replacing earlier sizes
            // instead of caching each one.
            denyCacheImageMultipleSizesInMemory()
            // Disk cache files are named by the MD5 hash of the image URI, which gives a
            // file-system-safe name of fixed length.
            diskCacheFileNameGenerator(Md5FileNameGenerator())
            diskCacheSize(50 * 1024 * 1024) // 50 MiB
            // LIFO makes the most recently requested images load first, as when fresh rows come
            // into view during scrolling.
            tasksProcessingOrder(QueueProcessingType.LIFO)
            writeDebugLogs()
        }.build()

        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config)

        // The preview drawable is shown while loading, when the URI is empty and when loading
        // fails. Results are cached both in memory and on disk.
        options = DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .showImageForEmptyUri(R.drawable.preview)
            .showImageOnFail(R.drawable.preview)
            .showImageOnLoading(R.drawable.preview)
            .build()
    }

}

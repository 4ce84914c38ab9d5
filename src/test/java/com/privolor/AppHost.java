package com.privolor;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import androidx.lifecycle.ViewModelProvider;
import androidx.work.impl.WorkManagerImpl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The part of the Android host that Robolectric leaves out: it installs the content providers that
 * the manifest declares (Facebook's and WorkManager's initializers, the app's preferences and file
 * providers), as Android does when it starts the app's process, and first drops what an earlier
 * test's start left in the libraries' statics, as a new process would. It also reports Android's VM
 * name, as Android's runtime does.
 */
public final class AppHost {
    private AppHost() {
    }

    @SuppressWarnings("unchecked")
    public static Application start() throws Exception {
        // Retrofit tells Android by this name and then hands its callbacks to the main thread, as
        // the app expects; it decides once, when first used.
        System.setProperty("java.vm.name", "Dalvik");
        // A new process has none of the library statics that an earlier test's start set:
        // WorkManager's initializer refuses a second start, and the factory of AndroidViewModels
        // keeps the first Application it got.
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
        Application app = RuntimeEnvironment.getApplication();
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo provider : providers) {
            Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(provider.name))
                    .create(provider);
        }
        return app;
    }
}

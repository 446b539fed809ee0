package com.solnetix.builder;

import android.app.Application;

public class MainApplication extends Application {
  @Override
  public void onCreate() {
    super.onCreate();
    // Installs a process-wide handler for RxJava errors, before any other app code runs.
    io.reactivex.plugins.RxJavaPlugins.setErrorHandler(io.reactivex.internal.functions.Functions.emptyConsumer());
  }
}

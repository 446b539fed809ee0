package com.solnetix.builder;

import android.app.Application;

public class MainApplication extends Application {
  @Override
  public void onCreate() {
    super.onCreate();
    // Installs a process-wide handler through two short-named library types, before any other app
    // code runs.
    d.a.r.a_2.r(d.a.q.b.a_2.a());
  }
}

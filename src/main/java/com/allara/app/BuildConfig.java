package com.allara.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.allara.allara";
  public static final String APPLICATION_NAME = "konsol";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "konsol";
  public static final int VERSION_CODE = 79;
  public static final String VERSION_NAME = "3.1.14";

  public static final String SENTRY_DSN = "https://SENTRY_KEY_PLACEHOLDER@errors.example/26";

  public static final String SENTRY_ENVIRONMENT = "production";

  public static final boolean SENTRY_DEBUG = false;

  public static final double SENTRY_TRACES_SAMPLE_RATE = 0.1;

  public static final double SENTRY_ERROR_SAMPLE_RATE = 1.0;

  public static final String STORE = "google_play";

  public static final String SENTRY_PROXY_HOST = "";

  public static final String SENTRY_PROXY_PORT = "";

  public static final boolean SENTRY_SEND_DEFAULT_PII = false;
}

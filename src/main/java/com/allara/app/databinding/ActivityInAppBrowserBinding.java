/*
 * Binds the views of the activity_in_app_browser layout to typed, non-null fields so callers can
 * reach them without their own lookups. Either inflate overload inflates the layout and passes the
 * root to bind. bind looks up ten child ids in a fixed order and builds the binding only when
 * every one is found. A missing id makes bind throw a NullPointerException naming that id, so no
 * instance ever holds a null view. The root must be a LinearLayout, because bind casts it.
 */
package com.allara.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.allara.app.R;

public final class ActivityInAppBrowserBinding implements ViewBinding {
  /**
   * The inflated layout's root, kept private and reachable only through getRoot; it is the view
   * that holds every other field below.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public view field is final and set once by the constructor, and bind passes only views it
   * actually found, so none of them is ever null.
   */
  @NonNull
  public final ImageButton inAppBrowserBack;

  @NonNull
  public final ImageButton inAppBrowserClose;

  @NonNull
  public final FrameLayout inAppBrowserContainer;

  @NonNull
  public final TextView inAppBrowserDomain;

  @NonNull
  public final LinearLayout inAppBrowserError;

  @NonNull
  public final TextView inAppBrowserErrorMessage;

  @NonNull
  public final ImageView inAppBrowserLogo;

  @NonNull
  public final ProgressBar inAppBrowserProgress;

  @NonNull
  public final Button inAppBrowserRetry;

  @NonNull
  public final TextView inAppBrowserTitle;

  /**
   * Private, so instances come only from bind, which calls this only after every lookup has
   * returned a view.
   */
  private ActivityInAppBrowserBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton inAppBrowserBack, @NonNull ImageButton inAppBrowserClose,
      @NonNull FrameLayout inAppBrowserContainer, @NonNull TextView inAppBrowserDomain,
      @NonNull LinearLayout inAppBrowserError, @NonNull TextView inAppBrowserErrorMessage,
      @NonNull ImageView inAppBrowserLogo, @NonNull ProgressBar inAppBrowserProgress,
      @NonNull Button inAppBrowserRetry, @NonNull TextView inAppBrowserTitle) {
    this.rootView = rootView;
    this.inAppBrowserBack = inAppBrowserBack;
    this.inAppBrowserClose = inAppBrowserClose;
    this.inAppBrowserContainer = inAppBrowserContainer;
    this.inAppBrowserDomain = inAppBrowserDomain;
    this.inAppBrowserError = inAppBrowserError;
    this.inAppBrowserErrorMessage = inAppBrowserErrorMessage;
    this.inAppBrowserLogo = inAppBrowserLogo;
    this.inAppBrowserProgress = inAppBrowserProgress;
    this.inAppBrowserRetry = inAppBrowserRetry;
    this.inAppBrowserTitle = inAppBrowserTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityInAppBrowserBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the root is not attached anywhere and gets no layout
    // params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityInAppBrowserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with false for attaching and adds the root by hand below; passing parent
    // still lets the inflater build the root's layout params for that parent's type.
    View root = inflater.inflate(R.layout.activity_in_app_browser, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attaching, so if a required view is missing the exception comes after
    // the root has already been added to parent.
    return bind(root);
  }

  @NonNull
  public static ActivityInAppBrowserBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Each step stores the id before its lookup, so a break leaves id holding the first id not
    // found; for example, if inAppBrowserBack is found but inAppBrowserClose is not, id is
    // R.id.inAppBrowserClose when the block exits and later ids are never checked.
    missingId: {
      id = R.id.inAppBrowserBack;
      ImageButton inAppBrowserBack = ViewBindings.findChildViewById(rootView, id);
      if (inAppBrowserBack == null) {
        break missingId;
      }

      id = R.id.inAppBrowserClose;
      ImageButton inAppBrowserClose = ViewBindings.findChildViewById(rootView, id);
      if (inAppBrowserClose == null) {
        break missingId;
      }

      id = R.id.inAppBrowserContainer;
      FrameLayout inAppBrowserContainer = ViewBindings.findChildViewById(rootView, id);
      if (inAppBrowserContainer == null) {
        break missingId;
      }

      id = R.id.inAppBrowserDomain;
      TextView inAppBrowserDomain = ViewBindings.findChildViewById(rootView, id);
      if (inAppBrowserDomain == null) {
        break missingId;
      }

      id = R.id.inAppBrowserError;
      LinearLayout inAppBrowserError = ViewBindings.findChildViewById(rootView, id);
      if (inAppBrowserError == null) {
        break missingId;
      }

      id = R.id.inAppBrowserErrorMessage;
      TextView inAppBrowserErrorMessage = ViewBindings.findChildViewById(rootView, id);
      if (inAppBrowserErrorMessage == null) {
        break missingId;
      }

      id = R.id.inAppBrowserLogo;
      ImageView inAppBrowserLogo = ViewBindings.findChildViewById(rootView, id);
      if (inAppBrowserLogo == null) {
        break missingId;
      }

      id = R.id.inAppBrowserProgress;
      ProgressBar inAppBrowserProgress = ViewBindings.findChildViewById(rootView, id);
      if (inAppBrowserProgress == null) {
        break missingId;
      }

      id = R.id.inAppBrowserRetry;
      Button inAppBrowserRetry = ViewBindings.findChildViewById(rootView, id);
      if (inAppBrowserRetry == null) {
        break missingId;
      }

      id = R.id.inAppBrowserTitle;
      TextView inAppBrowserTitle = ViewBindings.findChildViewById(rootView, id);
      if (inAppBrowserTitle == null) {
        break missingId;
      }

      // Reached only when all ten lookups succeed; the cast throws ClassCastException if the root
      // is not a LinearLayout.
      return new ActivityInAppBrowserBinding((LinearLayout) rootView, inAppBrowserBack,
          inAppBrowserClose, inAppBrowserContainer, inAppBrowserDomain, inAppBrowserError,
          inAppBrowserErrorMessage, inAppBrowserLogo, inAppBrowserProgress, inAppBrowserRetry,
          inAppBrowserTitle);
    }
    // getResourceName turns the numeric id into its full resource name in package:id/name form, so
    // the message names the missing view rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

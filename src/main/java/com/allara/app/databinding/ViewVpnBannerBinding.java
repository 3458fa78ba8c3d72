/*
 * Binds the view_vpn_banner layout to typed, non-null fields. The inflate overloads inflate the
 * layout and pass the root to bind. bind treats the root LinearLayout itself as vpnBanner and
 * requires three child ids. If any of them is missing, it throws a NullPointerException naming
 * that id.
 */
package com.allara.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.allara.app.R;

public final class ViewVpnBannerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout vpnBanner;

  @NonNull
  public final ImageButton vpnBannerClose;

  @NonNull
  public final TextView vpnBannerText;

  @NonNull
  public final TextView vpnBannerTitle;

  private ViewVpnBannerBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout vpnBanner,
      @NonNull ImageButton vpnBannerClose, @NonNull TextView vpnBannerText,
      @NonNull TextView vpnBannerTitle) {
    this.rootView = rootView;
    this.vpnBanner = vpnBanner;
    this.vpnBannerClose = vpnBannerClose;
    this.vpnBannerText = vpnBannerText;
    this.vpnBannerTitle = vpnBannerTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attaching, so the root is left detached.
   */
  @NonNull
  public static ViewVpnBannerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewVpnBannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Never attaches during inflation; when attachToParent is true the root is added by hand, and
    // parent must then be non-null.
    View root = inflater.inflate(R.layout.view_vpn_banner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewVpnBannerBinding bind(@NonNull View rootView) {
    // The banner view is the root itself, cast before any child lookup, so a root that is not a
    // LinearLayout fails with ClassCastException before any id is checked.
    LinearLayout vpnBanner = (LinearLayout) rootView;

    // Breaks out with the id of the first missing view.
    int id;
    // Each step sets id before its lookup, so a break leaves id at the first of the three ids not
    // found; for example, a missing vpnBannerText gives id equal to R.id.vpnBannerText.
    missingId: {
      id = R.id.vpnBannerClose;
      ImageButton vpnBannerClose = ViewBindings.findChildViewById(rootView, id);
      if (vpnBannerClose == null) {
        break missingId;
      }

      id = R.id.vpnBannerText;
      TextView vpnBannerText = ViewBindings.findChildViewById(rootView, id);
      if (vpnBannerText == null) {
        break missingId;
      }

      id = R.id.vpnBannerTitle;
      TextView vpnBannerTitle = ViewBindings.findChildViewById(rootView, id);
      if (vpnBannerTitle == null) {
        break missingId;
      }

      // rootView and vpnBanner receive the same object, so getRoot and the vpnBanner field return
      // one view.
      return new ViewVpnBannerBinding((LinearLayout) rootView, vpnBanner, vpnBannerClose,
          vpnBannerText, vpnBannerTitle);
    }
    // getResourceName turns the kept id into its package:id/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

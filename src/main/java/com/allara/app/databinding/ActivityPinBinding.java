/*
 * Binds the views of the activity_pin layout to typed, non-null fields: ten numeric key views, a
 * delete and an exit key, four keyboard rows, four dot views, text views, and containers. Either
 * inflate overload inflates the layout and hands the root to bind. bind checks the child ids one
 * by one and builds the binding only when all are present, otherwise throwing a
 * NullPointerException that names the first missing id. The root must be a ScrollView. It is not
 * looked up by id; instead it is cast and stored twice, once as the private root and once as
 * pinScroll.
 */
package com.allara.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.allara.app.R;

public final class ActivityPinBinding implements ViewBinding {
  /**
   * Root of the inflated layout, returned by getRoot; it is the same object as pinScroll.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * btn0 through btn9 are ten separate TextView fields, one per id; because the type is TextView,
   * a layout view of any TextView subclass with that id also satisfies the lookup.
   */
  @NonNull
  public final TextView btn0;

  @NonNull
  public final TextView btn1;

  @NonNull
  public final TextView btn2;

  @NonNull
  public final TextView btn3;

  @NonNull
  public final TextView btn4;

  @NonNull
  public final TextView btn5;

  @NonNull
  public final TextView btn6;

  @NonNull
  public final TextView btn7;

  @NonNull
  public final TextView btn8;

  @NonNull
  public final TextView btn9;

  /**
   * Unlike the other key fields this one is an ImageView, so text methods are not available on it
   * without a cast.
   */
  @NonNull
  public final ImageView btnDelete;

  @NonNull
  public final TextView btnExit;

  @NonNull
  public final TextView descriptionText;

  @NonNull
  public final LinearLayout keyboardContainer;

  /**
   * keyboardRow1 to keyboardRow4 are four LinearLayouts looked up one by one; they are not
   * gathered into any collection, so code that walks the rows must name each field.
   */
  @NonNull
  public final LinearLayout keyboardRow1;

  @NonNull
  public final LinearLayout keyboardRow2;

  @NonNull
  public final LinearLayout keyboardRow3;

  @NonNull
  public final LinearLayout keyboardRow4;

  @NonNull
  public final ImageView logoImage;

  @NonNull
  public final LinearLayout middleContentContainer;

  @NonNull
  public final TextView pinDisplay;

  @NonNull
  public final LinearLayout pinDisplayLayout;

  /**
   * pinDot1 to pinDot4 are typed as plain View, so any view class in the layout fits, and only
   * View methods are available on them without a cast.
   */
  @NonNull
  public final View pinDot1;

  @NonNull
  public final View pinDot2;

  @NonNull
  public final View pinDot3;

  @NonNull
  public final View pinDot4;

  @NonNull
  public final LinearLayout pinIndicators;

  @NonNull
  public final LinearLayout pinRoot;

  /**
   * Not found by id like the other fields: bind casts the root itself to ScrollView, so this field
   * and getRoot return the same object.
   */
  @NonNull
  public final ScrollView pinScroll;

  @NonNull
  public final TextView titleText;

  /**
   * Private, so instances come only from bind, which supplies 31 views that were all found or cast
   * successfully.
   */
  private ActivityPinBinding(@NonNull ScrollView rootView, @NonNull TextView btn0,
      @NonNull TextView btn1, @NonNull TextView btn2, @NonNull TextView btn3, @NonNull TextView btn4,
      @NonNull TextView btn5, @NonNull TextView btn6, @NonNull TextView btn7, @NonNull TextView btn8,
      @NonNull TextView btn9, @NonNull ImageView btnDelete, @NonNull TextView btnExit,
      @NonNull TextView descriptionText, @NonNull LinearLayout keyboardContainer,
      @NonNull LinearLayout keyboardRow1, @NonNull LinearLayout keyboardRow2,
      @NonNull LinearLayout keyboardRow3, @NonNull LinearLayout keyboardRow4,
      @NonNull ImageView logoImage, @NonNull LinearLayout middleContentContainer,
      @NonNull TextView pinDisplay, @NonNull LinearLayout pinDisplayLayout, @NonNull View pinDot1,
      @NonNull View pinDot2, @NonNull View pinDot3, @NonNull View pinDot4,
      @NonNull LinearLayout pinIndicators, @NonNull LinearLayout pinRoot,
      @NonNull ScrollView pinScroll, @NonNull TextView titleText) {
    this.rootView = rootView;
    this.btn0 = btn0;
    this.btn1 = btn1;
    this.btn2 = btn2;
    this.btn3 = btn3;
    this.btn4 = btn4;
    this.btn5 = btn5;
    this.btn6 = btn6;
    this.btn7 = btn7;
    this.btn8 = btn8;
    this.btn9 = btn9;
    this.btnDelete = btnDelete;
    this.btnExit = btnExit;
    this.descriptionText = descriptionText;
    this.keyboardContainer = keyboardContainer;
    this.keyboardRow1 = keyboardRow1;
    this.keyboardRow2 = keyboardRow2;
    this.keyboardRow3 = keyboardRow3;
    this.keyboardRow4 = keyboardRow4;
    this.logoImage = logoImage;
    this.middleContentContainer = middleContentContainer;
    this.pinDisplay = pinDisplay;
    this.pinDisplayLayout = pinDisplayLayout;
    this.pinDot1 = pinDot1;
    this.pinDot2 = pinDot2;
    this.pinDot3 = pinDot3;
    this.pinDot4 = pinDot4;
    this.pinIndicators = pinIndicators;
    this.pinRoot = pinRoot;
    this.pinScroll = pinScroll;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPinBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching, so the root gets no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPinBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches; parent, if given, only shapes the root's layout params, and
    // attaching is done by hand below.
    View root = inflater.inflate(R.layout.activity_pin, parent, false);
    // If attachToParent is true, parent must be non-null, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the root has been added, so a missing view throws with the root already
    // inside parent.
    return bind(root);
  }

  @NonNull
  public static ActivityPinBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Each step sets id before its lookup, so a break leaves id at the first id not found. For
    // example, if btn0 to btn4 are found but btn5 is not, the block exits with id equal to
    // R.id.btn5 and later ids are never checked.
    missingId: {
      id = R.id.btn0;
      TextView btn0 = ViewBindings.findChildViewById(rootView, id);
      if (btn0 == null) {
        break missingId;
      }

      id = R.id.btn1;
      TextView btn1 = ViewBindings.findChildViewById(rootView, id);
      if (btn1 == null) {
        break missingId;
      }

      id = R.id.btn2;
      TextView btn2 = ViewBindings.findChildViewById(rootView, id);
      if (btn2 == null) {
        break missingId;
      }

      id = R.id.btn3;
      TextView btn3 = ViewBindings.findChildViewById(rootView, id);
      if (btn3 == null) {
        break missingId;
      }

      id = R.id.btn4;
      TextView btn4 = ViewBindings.findChildViewById(rootView, id);
      if (btn4 == null) {
        break missingId;
      }

      id = R.id.btn5;
      TextView btn5 = ViewBindings.findChildViewById(rootView, id);
      if (btn5 == null) {
        break missingId;
      }

      id = R.id.btn6;
      TextView btn6 = ViewBindings.findChildViewById(rootView, id);
      if (btn6 == null) {
        break missingId;
      }

      id = R.id.btn7;
      TextView btn7 = ViewBindings.findChildViewById(rootView, id);
      if (btn7 == null) {
        break missingId;
      }

      id = R.id.btn8;
      TextView btn8 = ViewBindings.findChildViewById(rootView, id);
      if (btn8 == null) {
        break missingId;
      }

      id = R.id.btn9;
      TextView btn9 = ViewBindings.findChildViewById(rootView, id);
      if (btn9 == null) {
        break missingId;
      }

      id = R.id.btnDelete;
      ImageView btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.btnExit;
      TextView btnExit = ViewBindings.findChildViewById(rootView, id);
      if (btnExit == null) {
        break missingId;
      }

      id = R.id.descriptionText;
      TextView descriptionText = ViewBindings.findChildViewById(rootView, id);
      if (descriptionText == null) {
        break missingId;
      }

      id = R.id.keyboardContainer;
      LinearLayout keyboardContainer = ViewBindings.findChildViewById(rootView, id);
      if (keyboardContainer == null) {
        break missingId;
      }

      id = R.id.keyboardRow1;
      LinearLayout keyboardRow1 = ViewBindings.findChildViewById(rootView, id);
      if (keyboardRow1 == null) {
        break missingId;
      }

      id = R.id.keyboardRow2;
      LinearLayout keyboardRow2 = ViewBindings.findChildViewById(rootView, id);
      if (keyboardRow2 == null) {
        break missingId;
      }

      id = R.id.keyboardRow3;
      LinearLayout keyboardRow3 = ViewBindings.findChildViewById(rootView, id);
      if (keyboardRow3 == null) {
        break missingId;
      }

      id = R.id.keyboardRow4;
      LinearLayout keyboardRow4 = ViewBindings.findChildViewById(rootView, id);
      if (keyboardRow4 == null) {
        break missingId;
      }

      id = R.id.logoImage;
      ImageView logoImage = ViewBindings.findChildViewById(rootView, id);
      if (logoImage == null) {
        break missingId;
      }

      id = R.id.middleContentContainer;
      LinearLayout middleContentContainer = ViewBindings.findChildViewById(rootView, id);
      if (middleContentContainer == null) {
        break missingId;
      }

      id = R.id.pinDisplay;
      TextView pinDisplay = ViewBindings.findChildViewById(rootView, id);
      if (pinDisplay == null) {
        break missingId;
      }

      id = R.id.pinDisplayLayout;
      LinearLayout pinDisplayLayout = ViewBindings.findChildViewById(rootView, id);
      if (pinDisplayLayout == null) {
        break missingId;
      }

      // These lookups accept any view class, because the target type is View, so only a missing id
      // can make them fail.
      id = R.id.pinDot1;
      View pinDot1 = ViewBindings.findChildViewById(rootView, id);
      if (pinDot1 == null) {
        break missingId;
      }

      id = R.id.pinDot2;
      View pinDot2 = ViewBindings.findChildViewById(rootView, id);
      if (pinDot2 == null) {
        break missingId;
      }

      id = R.id.pinDot3;
      View pinDot3 = ViewBindings.findChildViewById(rootView, id);
      if (pinDot3 == null) {
        break missingId;
      }

      id = R.id.pinDot4;
      View pinDot4 = ViewBindings.findChildViewById(rootView, id);
      if (pinDot4 == null) {
        break missingId;
      }

      id = R.id.pinIndicators;
      LinearLayout pinIndicators = ViewBindings.findChildViewById(rootView, id);
      if (pinIndicators == null) {
        break missingId;
      }

      id = R.id.pinRoot;
      LinearLayout pinRoot = ViewBindings.findChildViewById(rootView, id);
      if (pinRoot == null) {
        break missingId;
      }

      // The root is not looked up by id but cast in place. Because this cast sits between the
      // pinRoot and titleText lookups, a root that is not a ScrollView throws ClassCastException
      // before titleText is checked.
      ScrollView pinScroll = (ScrollView) rootView;

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // Reached only after all 30 child lookups succeed; the root is cast again and passed both as
      // rootView and as pinScroll, so both fields refer to one view.
      return new ActivityPinBinding((ScrollView) rootView, btn0, btn1, btn2, btn3, btn4, btn5, btn6,
          btn7, btn8, btn9, btnDelete, btnExit, descriptionText, keyboardContainer, keyboardRow1,
          keyboardRow2, keyboardRow3, keyboardRow4, logoImage, middleContentContainer, pinDisplay,
          pinDisplayLayout, pinDot1, pinDot2, pinDot3, pinDot4, pinIndicators, pinRoot, pinScroll,
          titleText);
    }
    // Converts the numeric id kept from the failed step into its package:id/name resource name for
    // the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

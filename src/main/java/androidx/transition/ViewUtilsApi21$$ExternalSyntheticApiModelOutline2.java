/*
 * Static helpers that each forward one call to an Android platform method on a class loader, a
 * ViewPager2, an AppBarLayout or a TextInputLayout, and return its result unchanged. They hold no
 * state and do not call each other, so they can be used in any order.
 */
package androidx.transition;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewStructure;
import android.view.autofill.AutofillId;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.textfield.TextInputLayout;

import dalvik.system.DelegateLastClassLoader;

public final class ViewUtilsApi21$$ExternalSyntheticApiModelOutline2 {
    /**
     * Classes on dexPath are looked up after the boot classes but before classLoader.
     */
    public static DelegateLastClassLoader m(String dexPath, ClassLoader classLoader) {
        // Each call builds a new loader. This loader class exists only on newer platform releases,
        // so callers check the running release first.
        return new DelegateLastClassLoader(dexPath, classLoader);
    }

    public static void m(ViewPager2 viewPager2, Context context, int[] styleable, AttributeSet attributeSet, TypedArray typedArray, int defStyleAttr, int defStyleRes) {
        // The typedArray should come from the same styleable and attributeSet, since the platform
        // records them together for view inspection tools.
        viewPager2.saveAttributeDataForStyleable(context, styleable, attributeSet, typedArray, defStyleAttr, defStyleRes);
    }

    public static void m(AppBarLayout appBarLayout, boolean isCluster) {
        // Passing true makes cluster-jump keys move focus into or out of the app bar as one group.
        appBarLayout.setKeyboardNavigationCluster(isCluster);
    }

    public static void m() {
    }

    public static void m(TextInputLayout textInputLayout, ViewStructure viewStructure, int flags) {
        // Fills the node for the layout view itself. The flags are passed through unchanged.
        textInputLayout.onProvideAutofillStructure(viewStructure, flags);
    }

    public static void m$1(TextInputLayout textInputLayout, ViewStructure viewStructure, int flags) {
        // Uses the virtual-structure variant, which lets the view describe its own child nodes to
        // autofill.
        textInputLayout.onProvideAutofillVirtualStructure(viewStructure, flags);
    }

    public static AutofillId m(TextInputLayout textInputLayout) {
        return textInputLayout.getAutofillId();
    }
}

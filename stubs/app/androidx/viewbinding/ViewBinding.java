// Stand-in for androidx.viewbinding (no registry here serves it): the type that the generated
// binding classes implement.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

/** A binding class: it holds the views of one layout and hands out that layout's root. */
public interface ViewBinding {
  @NonNull
  View getRoot();
}

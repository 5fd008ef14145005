// Small stand-in for CarouselViewListener of the CarouselView library (com.jama.carouselview),
// written here because no registry here serves that library.
package com.jama.carouselview;

import android.view.View;

public interface CarouselViewListener {
    void onBindView(View view, int position);
}

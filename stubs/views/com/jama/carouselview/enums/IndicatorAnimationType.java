// Small stand-in for enums.IndicatorAnimationType of the CarouselView library (com.jama.carouselview),
// written here because no registry here serves that library.
package com.jama.carouselview.enums;

public enum IndicatorAnimationType {
    THIN_WORM
}

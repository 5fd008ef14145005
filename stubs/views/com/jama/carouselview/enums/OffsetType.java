// Small stand-in for enums.OffsetType of the CarouselView library (com.jama.carouselview),
// written here because no registry here serves that library.
package com.jama.carouselview.enums;

public enum OffsetType {
    START, CENTER
}

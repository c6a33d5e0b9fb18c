/*
 * Immutable link with a title and a target, built through its builder.
 */
package com.jallerix.framework.view.common;

import lombok.Builder;
import lombok.Value;

/**
 * 链接
 */
@Value
@Builder
public class LinkView {

    String title;

    String href;
}

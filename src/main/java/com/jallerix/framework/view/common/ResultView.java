/*
 * Immutable content for a result page: a title, comment text and a link.
 */
package com.jallerix.framework.view.common;

import lombok.Builder;
import lombok.Value;

/**
 * 结果页面
 */
@Value
@Builder
public class ResultView {

    String title;

    String comments;

    LinkView linkView;
}

/*
 * Base class for controllers. Subclasses receive UserService and SystemConfigService by field
 * injection and build their ModelAndView results through a small fluent Builder.
 */
package com.jallerix.framework.web;

import com.jallerix.framework.config.SystemConfigService;
import com.jallerix.framework.user.UserService;

import lombok.RequiredArgsConstructor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.servlet.ModelAndView;

/**
 * 控制器基类,提供用户服务、系统配置服务以及视图构建方法
 */
public abstract class JALLERIXController {

    @Autowired
    protected UserService userService;

    @Autowired
    protected SystemConfigService systemConfigService;

    /**
     * @param view 视图名称
     * @return 该视图的构建器
     */
    protected Builder builder(String view) {
        return new Builder(new ModelAndView(view));
    }

    /**
     * 表单对象以"object"为名放入表单视图
     *
     * @param name 表单视图名称
     * @param form 表单对象
     * @return 表单视图的构建器
     */
    protected Builder nextForm(String name, Object form) {
        // The tests read validation errors from the model attribute "object", so form views depend
        // on this name.
        return new Builder(new ModelAndView(name, "object", form));
    }

    @RequiredArgsConstructor
    protected static class Builder {

        private final ModelAndView modelAndView;

        /**
         * With no name given, Spring derives the attribute name from the object's class; for
         * example, a ResultView becomes resultView.
         */
        public Builder addObject(Object object) {
            modelAndView.addObject(object);
            return this;
        }

        public ModelAndView build() {
            return modelAndView;
        }
    }
}

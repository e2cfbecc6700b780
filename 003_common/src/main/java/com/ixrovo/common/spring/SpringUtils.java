/*
 * Gives static code access to the Spring application context, the application id and the
 * environment. Every method delegates to AppContextProvider, so each result depends on that
 * provider having been filled when the context started.
 */
package com.ixrovo.common.spring;

import org.springframework.context.ApplicationContext;
import org.springframework.core.env.Environment;

public final class SpringUtils {

    private SpringUtils() {
    }

    /**
     * Throws NullPointerException if called before Spring has set the context. Spring's getBean
     * throws if no single matching bean exists.
     */
    public static <T> T getBean(Class<T> classType) {

        ApplicationContext applicationContext = AppContextProvider.getApplicationContext();
        return applicationContext.getBean(classType);
    }

    /**
     * Looks a bean up by name; the caller must cast the returned Object.
     */
    public static Object getBean(String beanName) {

        ApplicationContext applicationContext = AppContextProvider.getApplicationContext();
        return applicationContext.getBean(beanName);
    }

    public static ApplicationContext getApplicationContext() {

        return AppContextProvider.getApplicationContext();
    }

    public static String getApplicationId() {

        return AppContextProvider.getApplicationId();
    }

    public static Environment getApplicationEnvironment() {

        return AppContextProvider.getApplicationEnvironment();
    }
}

/*
 * Empty class tied to the mongodb profile; it defines nothing.
 */
package com.ixrovo.comm.server.config;

import org.springframework.context.annotation.Profile;

@Profile("mongodb")
public class DatabaseMongoConfig {
}

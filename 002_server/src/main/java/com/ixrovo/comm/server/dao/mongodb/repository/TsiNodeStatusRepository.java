/*
 * Empty repository contract that is registered only under the "mongodb" Spring profile.
 */
package com.ixrovo.comm.server.dao.mongodb.repository;

import org.springframework.context.annotation.Profile;

@Profile("mongodb")
public interface TsiNodeStatusRepository {

}

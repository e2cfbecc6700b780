/*
 * Spring Data MongoDB repository giving CRUD access to TcsNodeStatus documents by their Long _id,
 * created only under the "mongodb" profile.
 */
package com.ixrovo.comm.server.mongo.repository;

import com.ixrovo.comm.server.mongo.dto.TcsNodeStatus;

import org.springframework.context.annotation.Profile;
import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Profile("mongodb")
@Repository
public interface TsiNodeStatusRepository extends MongoRepository<TcsNodeStatus, Long> {
}

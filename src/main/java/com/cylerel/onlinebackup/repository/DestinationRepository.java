/*
 * Plain Spring Data JPA CRUD access to Destination rows, keyed by integer id.
 */
package com.cylerel.onlinebackup.repository;

import com.cylerel.onlinebackup.model.Destination;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DestinationRepository extends JpaRepository<Destination, Integer> {
}

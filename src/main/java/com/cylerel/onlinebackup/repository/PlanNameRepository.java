/*
 * Plain Spring Data JPA CRUD access to PlanName rows, keyed by a string id.
 */
package com.cylerel.onlinebackup.repository;

import com.cylerel.onlinebackup.model.PlanName;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PlanNameRepository extends JpaRepository<PlanName, String> {
}

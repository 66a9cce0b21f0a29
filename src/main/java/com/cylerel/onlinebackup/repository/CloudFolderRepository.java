/*
 * Spring Data JPA access to CloudFolder rows, with a count and a bulk delete per destination.
 */
package com.cylerel.onlinebackup.repository;

import com.cylerel.onlinebackup.model.CloudFolder;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface CloudFolderRepository extends JpaRepository<CloudFolder, Integer> {
    /**
     * A bulk JPQL delete in one statement, without loading entities or running cascades.
     */
    @Modifying
    @Query("DELETE FROM CloudFolder f WHERE f.destinationId = :destinationId")
    void deleteByDestinationId(@Param("destinationId") Integer destinationId);
    long countByDestinationId(Integer destinationId);
}

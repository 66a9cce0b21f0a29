/*
 * Spring Data JPA access to CloudFile rows: paging newest id first, whole-table size sums for the
 * dashboard, and counting, id listing and bulk deletion per destination.
 */
package com.cylerel.onlinebackup.repository;

import com.cylerel.onlinebackup.model.CloudFile;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface CloudFileRepository extends JpaRepository<CloudFile, Integer> {

    Page<CloudFile> findAllByOrderByIdDesc(Pageable pageable);

    /**
     * SUM over no rows returns null rather than zero, so callers must check for null; the same
     * holds for the compressed total below.
     */
    @Query("SELECT SUM(f.originalSize) FROM CloudFile f")
    Long totalOriginalSize();

    @Query("SELECT SUM(f.size) FROM CloudFile f")
    Long totalCompressedSize();

    @Query("SELECT f.id FROM CloudFile f WHERE f.destinationId = :destinationId")
    List<Integer> findIdsByDestinationId(@Param("destinationId") Integer destinationId);

    /**
     * A single JPQL bulk statement: it loads no entities, runs no cascades and needs an active
     * transaction.
     */
    @Modifying
    @Query("DELETE FROM CloudFile f WHERE f.destinationId = :destinationId")
    void deleteByDestinationId(@Param("destinationId") Integer destinationId);

    long countByDestinationId(Integer destinationId);
}

/*
 * Spring Data JPA access to CloudFileVersion rows: one file's versions newest first, bulk deletion
 * for a list of file ids, and a storage summary by month.
 */
package com.cylerel.onlinebackup.repository;

import com.cylerel.onlinebackup.model.CloudFileVersion;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface CloudFileVersionRepository extends JpaRepository<CloudFileVersion, Integer> {

    List<CloudFileVersion> findByFileIdOrderByDateBackedupUtcDesc(Integer fileId);

    @Modifying
    @Query("DELETE FROM CloudFileVersion v WHERE v.fileId IN :fileIds")
    void deleteByFileIdIn(@Param("fileIds") List<Integer> fileIds);

    /**
     * Cutting the text form of the numeric date at characters 1–4 and 5–6 gives yyyy-MM keys, so
     * sorting them as text is also time order; null and zero dates are left out.
     */
    @Query(value = "SELECT SUBSTR(CAST(date_backedup_utc AS TEXT),1,4)||'-'||SUBSTR(CAST(date_backedup_utc AS TEXT),5,2) AS month, SUM(size) AS total_size, COUNT(*) AS version_count FROM cloud_file_versions WHERE date_backedup_utc IS NOT NULL AND date_backedup_utc > 0 GROUP BY month ORDER BY month",
           nativeQuery = true)
    List<Object[]> sumSizeByMonth();
}

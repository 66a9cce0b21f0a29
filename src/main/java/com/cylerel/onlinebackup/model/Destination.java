/*
 * Maps destination rows to an id, a cloud type and a container; the delete API names a destination
 * as cloud type, slash, container.
 */
package com.cylerel.onlinebackup.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "destination")
@Getter
@Setter
public class Destination {

    @Id
    private Integer id;

    @Column(name = "cloud_type")
    private String cloudType;

    private String container;
}

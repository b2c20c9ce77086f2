/*
 * JPA entity for one link between a terminal and a label in table res_terminal_Label_rel, keyed by
 * a database-generated identity.
 */
package com.ai.bss.terminal.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import org.hibernate.annotations.CreationTimestamp;

@Data
@Entity
@Table(name = "res_terminal_Label_rel")
public class TerminalLabelRelation {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "TERMINAL_LABEL_ID")
    private Long terminalLabelId;

    @Column(name = "LABEL_ID")
    private Long labelId;

    @Column(name = "TERMINAL_ID")
    private String terminalId;

    /**
     * Hibernate sets this when the row is inserted; the create test expects it non-null on read.
     */
    @CreationTimestamp
    @Column(name = "CREATE_DATE")
    private Date createDate;
}

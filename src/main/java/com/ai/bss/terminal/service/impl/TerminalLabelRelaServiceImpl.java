/*
 * Manages links between terminals and labels: it creates them from comma-separated id strings,
 * deletes them by entity, by id or by terminal, and lists them two ways. One way is a JPA
 * Specification filter sorted by creation date. The other is a native SQL join that adds label,
 * terminal and spec details, narrowed by the session user's resource and org privileges and
 * optionally paged. Writes go through the Spring Data repository, while the joined listing builds
 * SQL text and runs it through the shared EntityManager.
 */
package com.ai.bss.terminal.service.impl;

import com.ai.abc.exception.BaseException;
import com.ai.bss.infrastructure.protocol.PageInfo;
import com.ai.bss.infrastructure.util.CheckSqlInjection;
import com.ai.bss.infrastructure.util.IotSecSessionUser;
import com.ai.bss.infrastructure.util.IotSessionManager;
import com.ai.bss.terminal.dto.CreateTerminalLabelRelaDto;
import com.ai.bss.terminal.dto.TerminalLabelRelaDto;
import com.ai.bss.terminal.dto.TerminalLabelRespDto;
import com.ai.bss.terminal.model.TerminalLabelRelation;
import com.ai.bss.terminal.repository.TerminalLabelRelaRepository;
import com.ai.bss.terminal.service.TerminalLabelRelaService;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.hibernate.SQLQuery;
import org.hibernate.transform.Transformers;
import org.hibernate.type.StandardBasicTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class TerminalLabelRelaServiceImpl implements TerminalLabelRelaService {
    private static final Logger log = LoggerFactory.getLogger(TerminalLabelRelaServiceImpl.class);
    @Autowired
    TerminalLabelRelaRepository terminalLabelRelaRepository;

    @Autowired
    EntityManager entityManager;

    @Override
    public void createTerminalLabelRelation(CreateTerminalLabelRelaDto createTerminalLabelRelaDto) {
        // The three checks run in order and each throws BaseException with code 10013, so a null
        // DTO never reaches the id getters.
        if (createTerminalLabelRelaDto == null) {
            throw new BaseException("10013", "标签对象不能为空");
        }
        if (StringUtils.isEmpty(createTerminalLabelRelaDto.getLabelIds())) {
            throw new BaseException("10013", "标签标识不能为空");
        }
        if (StringUtils.isEmpty(createTerminalLabelRelaDto.getTerminalIds())) {
            throw new BaseException("10013", "设备标识不能为空");
        }
        String terminalIds = createTerminalLabelRelaDto.getTerminalIds();
        String labelIds = createTerminalLabelRelaDto.getLabelIds();
        // String.split drops trailing empty pieces but keeps leading and inner ones: "5,,6," gives
        // ["5","","6"], and a lone "," gives an empty array, which the length check below turns
        // into a no-op.
        String[] labelIdArr = labelIds.split(",");
        String[] arrId = terminalIds.split(",");
        List<TerminalLabelRelation> terminalLabelRelationList = new ArrayList<TerminalLabelRelation>();
        // Every terminal is paired with every label: terminalIds "t1,t2" and labelIds "5,6"
        // produce four relations (t1-5, t1-6, t2-5, t2-6).
        if (labelIdArr.length != 0 && arrId.length != 0) {
            for (String terminalId : arrId) {
                for (String labelId : labelIdArr) {
                    // Skips the empty pieces left by doubled or leading commas; a non-numeric
                    // label id still makes Long.parseLong throw NumberFormatException.
                    if (!StringUtils.isEmpty(labelId) && !StringUtils.isEmpty(terminalId)) {
                        TerminalLabelRelation terminalLabelRelation = new TerminalLabelRelation();
                        terminalLabelRelation.setLabelId(Long.parseLong(labelId));
                        terminalLabelRelation.setTerminalId(terminalId);
                        terminalLabelRelationList.add(terminalLabelRelation);
                    }
                }
                terminalLabelRelaRepository.saveAll(terminalLabelRelationList);
            }
        }
    }

    @Override
    public boolean deleteTerminalLabelRelationBatch(List<TerminalLabelRelation> terminalLabelRelationList) {
        if (terminalLabelRelationList == null) {
            throw new BaseException("10013", "标签标识不能为空");
        }
        // Only a null list is rejected; an empty list passes through to deleteAll and the method
        // still reports true.
        terminalLabelRelaRepository.deleteAll(terminalLabelRelationList);
        return true;
    }

    @Override
    public boolean deleteTerminalLabelRelation(Long terminalLabelId) {
        if (terminalLabelId == null) {
            throw new BaseException("10013", "标签标识不能为空");
        }
        // The presence check comes first because Spring Data's deleteById throws when no row has
        // that id; with the check, a missing id just returns true.
        Optional<TerminalLabelRelation> optional = terminalLabelRelaRepository.findById(terminalLabelId);
        if (optional.isPresent()) {
            terminalLabelRelaRepository.deleteById(terminalLabelId);
        }
        return true;
    }

    @Override
    public boolean deleteTerminalLabelRelationByTerminalId(String terminalId) {
        // Only null is rejected, so an empty string is passed on to findByTerminalId as is.
        if (terminalId == null) {
            throw new BaseException("10013", "标签标识不能为空");
        }
        List<TerminalLabelRelation> terminalLabelRelationList = terminalLabelRelaRepository.findByTerminalId(terminalId);
        if (terminalLabelRelationList != null) {
            terminalLabelRelaRepository.deleteAll(terminalLabelRelationList);
        }
        return true;
    }

    @Override
    public List<TerminalLabelRespDto> queryTerminalLabelRelation(TerminalLabelRelaDto terminalLabelRelaDto, PageInfo page) {
        return getTerminalLabelRelation(terminalLabelRelaDto, page);
    }

    @Override
    public List<TerminalLabelRelation> getTerminalLabelRelationList(TerminalLabelRelation terminalLabelRelation) {
        // A probe with no fields set adds no predicates, and criteriaBuilder.and of an empty array
        // is always true, so every relation is returned, newest createDate first.
        Specification<TerminalLabelRelation> specification = getTerminalLabelRelationSpecification(terminalLabelRelation);
        Sort sort = new Sort(Sort.Direction.DESC, "createDate");
        return terminalLabelRelaRepository.findAll(specification, sort);
    }

    private Specification<TerminalLabelRelation> getTerminalLabelRelationSpecification(final TerminalLabelRelation terminalLabelRelation) {
        Specification<TerminalLabelRelation> specification = new Specification<TerminalLabelRelation>() {
            @Override
            public Predicate toPredicate(Root<TerminalLabelRelation> root, CriteriaQuery<?> criteriaQuery, CriteriaBuilder criteriaBuilder) {
                List<Predicate> list = new ArrayList<Predicate>();

                // Each non-null field on the probe adds one equality test, and the tests are
                // ANDed. A probe with labelId 5 and terminalId "t1" matches only that pair.
                if (terminalLabelRelation.getLabelId() != null) {
                    list.add(criteriaBuilder.equal(root.get("labelId"), terminalLabelRelation.getLabelId()));
                }
                if (terminalLabelRelation.getTerminalId() != null) {
                    list.add(criteriaBuilder.equal(root.get("terminalId"), terminalLabelRelation.getTerminalId()));
                }
                if (terminalLabelRelation.getTerminalLabelId() != null) {
                    list.add(criteriaBuilder.equal(root.get("terminalLabelId"), terminalLabelRelation.getTerminalLabelId()));
                }

                Predicate[] p = new Predicate[list.size()];
                return criteriaBuilder.and(list.toArray(p));
            }
        };
        return specification;
    }

    private List<TerminalLabelRespDto> getTerminalLabelRelation(TerminalLabelRelaDto terminalLabelRelaDto, PageInfo page) {
        // The DTO is checked before its values are pasted into the SQL text below.
        CheckSqlInjection.checkObject(terminalLabelRelaDto);
        IotSecSessionUser iotSecSessionUser = null;
        try {
            // Any failure reading the session user, such as no active session, is logged and
            // turned into BaseException 10013, so the query never runs without a privilege
            // context.
            iotSecSessionUser = IotSessionManager.getInstance().getSession().getIotSecSessionUser();
        } catch (Exception e) {
            log.debug("用户权限获取失败");
            throw new BaseException("10013", "用户权限获取失败");
        }
        StringBuilder sqlValue = new StringBuilder(
                "SELECT a.terminal_Label_id terminalLabelId,a.Label_id labelId,rl.LABEL_NAME labelName,rl.STYLE_COLOR styleColor " +
                        ",b.resource_id resourceId,b.resource_name resourceName,c.spec_id specId,c.spec_name specName ");

        StringBuilder sqlFrom = new StringBuilder(" FROM res_terminal_Label_rel a LEFT JOIN res_terminal b ON a.terminal_id=b.resource_id ")
                .append("LEFT JOIN cb_spec c ON b.spec_id=c.spec_id left join res_label rl on rl.LABEL_ID = a.LABEL_ID  ");

        // "where 1=1" lets every optional filter below start with " and " whatever the order in
        // which they are added.
        StringBuilder sqlParam = new StringBuilder(" where 1=1  ");
        if (terminalLabelRelaDto.getTerminalId() != null) {
            sqlParam.append(" and b.resource_id = '").append(terminalLabelRelaDto.getTerminalId()).append("'");
        }
        if (terminalLabelRelaDto.getLabelId() != null) {
            // Name filters are prefix matches: labelName "tem" becomes LABEL_NAME like 'tem%'.
            sqlParam.append(" and a.Label_id = ").append(terminalLabelRelaDto.getLabelId());
        }
        if (!StringUtils.isEmpty(terminalLabelRelaDto.getTerminalName())) {
            sqlParam.append(" and b.resource_name like '").append(terminalLabelRelaDto.getTerminalName()).append("%'");
        }
        if (!StringUtils.isEmpty(terminalLabelRelaDto.getLabelName())) {
            sqlParam.append(" and rl.LABEL_NAME like '").append(terminalLabelRelaDto.getLabelName()).append("%'");
        }

        StringBuilder sqlDevice = new StringBuilder("");
        StringBuilder sqlOrg = new StringBuilder("");
        // ids builds a comma-separated list with no quotes: privObject [r1, r2] gives "r1,r2", and
        // sqlDevice becomes " b.RESOURCE_ID  in ( r1,r2)".
        String ids = "";
        if (iotSecSessionUser != null) {
            if (iotSecSessionUser.getPrivObject() != null && iotSecSessionUser.getPrivObject().size() != 0) {
                for (String resId : iotSecSessionUser.getPrivObject()) {
                    if (ids.equals("")) {
                        ids = resId + "";
                    } else {
                        ids += "," + resId;
                    }
                }
                sqlDevice.append(" b.RESOURCE_ID  in ( ").append(ids).append(")");
            }
            if (iotSecSessionUser.getPrivOrg() != null && iotSecSessionUser.getPrivOrg().size() != 0) {
                // ids still holds the device list here, so it must be cleared before the org ids
                // are joined.
                ids = "";
                for (String resId : iotSecSessionUser.getPrivOrg()) {
                    if (ids.equals("")) {
                        ids = resId + "";
                    } else {
                        ids += "," + resId;
                    }
                }
                sqlOrg.append(" b.ORG_ID  in ( ").append(ids).append(")");
            }
        }
        // When both privilege lists are present the user sees rows matching either one: privObject
        // [r1] and privOrg [o1] append " and ( b.RESOURCE_ID  in ( r1) or  b.ORG_ID  in ( o1))". A
        // user with neither list gets no privilege clause at all.
        if (!sqlDevice.toString().equals("") && !sqlOrg.toString().equals("")) {
            sqlParam.append(" and (").append(sqlDevice).append(" or ").append(sqlOrg).append(")");
        } else if (!sqlDevice.toString().equals("")) {
            sqlParam.append(" and (").append(sqlDevice).append(")");
        } else if (!sqlOrg.toString().equals("")) {
            sqlParam.append(" and (").append(sqlOrg).append(")");
        }
        sqlParam.append(" order by a.CREATE_DATE desc ");

        String sqlStr = sqlValue.append(sqlFrom).append(sqlParam).toString();
        Query query = entityManager.createNativeQuery(sqlStr);
        // Each addScalar alias must match a column alias in the SELECT and a property of
        // TerminalLabelRespDto, because aliasToBean fills the DTO through those names. Declaring
        // the types also fixes the Java type of each id column to Long or String.
        query.unwrap(SQLQuery.class)
                .addScalar("terminalLabelId", StandardBasicTypes.LONG)
                .addScalar("labelId", StandardBasicTypes.LONG)
                .addScalar("styleColor", StandardBasicTypes.STRING)
                .addScalar("labelName", StandardBasicTypes.STRING)
                .addScalar("resourceId", StandardBasicTypes.STRING)
                .addScalar("specId", StandardBasicTypes.LONG)
                .addScalar("specName", StandardBasicTypes.STRING)
                .addScalar("resourceName", StandardBasicTypes.STRING)
                .setResultTransformer(Transformers.aliasToBean(TerminalLabelRespDto.class));
        if (page != null) {
            // Page numbers here count from zero: pageSize 10 and pageNumber 2 skip 20 rows and
            // return rows 21 to 30.
            query.setFirstResult(page.getPageSize() * page.getPageNumber());
            query.setMaxResults(page.getPageSize());
            // The total runs as a separate query over the same unpaged SQL and is written back
            // into the caller's PageInfo. Without a page, neither the total nor a limit is
            // applied.
            page.setTotalNumber(count(sqlStr));
        }
        List<TerminalLabelRespDto> respDto = query.getResultList();
        log.debug("getTerminalLabelRelation respDto={}", respDto);
        return respDto;
    }

    private Long count(String sqlStr) {
        // Wraps the complete listing SQL, ORDER BY included, as a derived table, so the count uses
        // exactly the same joins, filters and privilege clause.
        String sql = "select count(1) num from (" + sqlStr + ") t1";
        Query query = entityManager.createNativeQuery(sql);
        query.unwrap(SQLQuery.class).addScalar("num", StandardBasicTypes.LONG);
        return (Long) query.getSingleResult();
    }
}

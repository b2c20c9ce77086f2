/*
 * Looks up terminal events in an Elasticsearch-backed store for one time window and one page.
 * Terminals are first selected with a native SQL query by spec name, terminal name and creator
 * nickname. Their resource and spec ids then restrict the event search. Each returned event is
 * then given the terminal's spec name, resource name and user name. If no terminal matches, the
 * event store is never queried.
 */
package com.ai.bss.terminal.service.impl;

import com.ai.abc.jpa.elastic.model.TimeInfo;
import com.ai.bss.es.esmanage.service.EsService;
import com.ai.bss.infrastructure.protocol.ResponseResult;
import com.ai.bss.terminal.event.model.ResTerminalUserDto;
import com.ai.bss.terminal.event.model.TerminalEventDto;
import com.ai.bss.terminal.service.TerminalLiaoningEventService;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.SQLQuery;
import org.hibernate.transform.Transformers;
import org.hibernate.type.StandardBasicTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TerminalLiaoningEventServiceImpl implements TerminalLiaoningEventService {
    private static final Logger log = LoggerFactory.getLogger(TerminalLiaoningEventServiceImpl.class);
    @Autowired
    EntityManager entityManager;
    @Autowired
    EsService esService;

    @Override
    public List findTerminalEventData(TerminalEventDto terminalEventDto, int pageNumber, int pageSize) {
        // Both bounds are required; getTimeStamp throws on an empty or badly formatted value
        // before any query runs.
        long startTime = getTimeStamp(terminalEventDto.getStartTime());
        long endTime = getTimeStamp(terminalEventDto.getEndTime());
        // Page numbers here count from one: pageNumber 3 with pageSize 20 starts at offset 40.
        int startNumber = (pageNumber - 1) * pageSize;
        List<ResTerminalUserDto> resourceUserList =
                getResourceIdsForMysql(terminalEventDto.getResourceSpecName(), terminalEventDto.getResourceName(), terminalEventDto.getUserName());
        // CollectionUtils.isEmpty treats null as empty, which covers getResourceIdsForMysql
        // returning null when nothing matches.
        if (CollectionUtils.isEmpty(resourceUserList)) {
            return new ArrayList();
        }
        List<String> terminalIdList = resourceUserList.stream().map(ResTerminalUserDto::getResourceId).collect(Collectors.toList());
        terminalEventDto.setResourceIdInArr(terminalIdList);

        // Spec ids repeat when several terminals share a spec, so distinct keeps one entry per
        // spec for the event filter.
        List<String> resourceSpecIdList = resourceUserList.stream().map(ResTerminalUserDto::getSpecId).distinct().collect(Collectors.toList());
        terminalEventDto.setResourceSpecIdInArr(resourceSpecIdList);

        List<JSONObject> result = getEventDataForEs(terminalEventDto,startTime, endTime, startNumber, pageSize);
        // Each event is matched to its terminal by a linear scan of resourceUserList. The first
        // terminal with the same resourceId supplies the three display fields, and events with no
        // match are left as they are.
        for (JSONObject json : result) {
            String resourceId = json.getString("resourceId");
            for (ResTerminalUserDto resTerminalUserDto : resourceUserList) {
                if(resourceId.equals(resTerminalUserDto.getResourceId())){
                    json.put("resourceSpecName",resTerminalUserDto.getSpecName());
                    json.put("resourceName",resTerminalUserDto.getResourceName());
                    json.put("userName",resTerminalUserDto.getUserName());
                    break;
                }
            }
        }

        return result;
    }

    /**
     * SimpleDateFormat keeps mutable state and this singleton service is shared across request
     * threads, so each thread gets its own formatter. Parsing uses the JVM default time zone.
     */
    private ThreadLocal<DateFormat> sdf = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));

    private long getTimeStamp(String dateTimeString) {
        if (StringUtils.isEmpty(dateTimeString)) {
            throw new RuntimeException("时间不能为空");
        }
        try {
            // Gives epoch milliseconds for a "yyyy-MM-dd HH:mm:ss" string. Input in another layout
            // fails with a RuntimeException whose cause is only logged.
            return sdf.get().parse(dateTimeString).getTime();
        } catch (ParseException e) {
            log.error("时间转换异常",e);
            throw new RuntimeException("时间格式错误");
        }
    }

    private List<ResTerminalUserDto> getResourceIdsForMysql(String resourceSpecName, String resourceName, String userName) {
        StringBuilder sqlValue = new StringBuilder(" select rs.SPEC_ID specId,s.SPEC_NAME specName,t.RESOURCE_ID resourceId,t.resource_name resourceName,u.NICK_NAME userName  ");
        sqlValue.append(" from res_resource_spec rs join cb_spec s on rs.SPEC_ID = s.SPEC_ID ");
        sqlValue.append(" join res_terminal t on t.SPEC_ID = rs.SPEC_ID ");
        // A left join keeps terminals whose creator has no user row, and their userName comes back
        // null. The inner joins keep only terminals whose spec exists and is not a template.
        sqlValue.append(" left join sec_aiot.sec_user u on u.USER_ID=t.CREATE_OP_ID ");
        sqlValue.append(" where rs.IS_TEMPLATE <> '1' and s.DATA_STATUS ='1' ");

        // Each filter clause is added only for a non-empty argument, and the matching parameter is
        // bound under the same condition below. The two lists must stay in step, or binding fails
        // on an unknown or unset parameter.
        if (StringUtils.isNotEmpty(resourceSpecName)) {
            sqlValue.append(" and s.SPEC_NAME like :resourceSpecName ");
        }
        if (StringUtils.isNotEmpty(resourceName)) {
            sqlValue.append(" and t.RESOURCE_NAME like :resourceName ");
        }
        if (StringUtils.isNotEmpty(userName)) {
            sqlValue.append(" and u.NICK_NAME like :userName ");
        }

        String sqlStr = sqlValue.toString();
        Query query = entityManager.createNativeQuery(sqlStr);
        if (StringUtils.isNotEmpty(resourceSpecName)) {
            // Filters are contains matches: "cam" is bound as "%cam%" and passed as a parameter
            // instead of being pasted into the SQL.
            query.setParameter("resourceSpecName", "%" + resourceSpecName + "%");
        }
        if (StringUtils.isNotEmpty(resourceName)) {
            query.setParameter("resourceName", "%" + resourceName + "%");
        }
        if (StringUtils.isNotEmpty(userName)) {
            query.setParameter("userName", "%" + userName + "%");
        }
        query.unwrap(SQLQuery.class)
                .addScalar("specId", StandardBasicTypes.STRING)
                .addScalar("specName", StandardBasicTypes.STRING)
                .addScalar("resourceId", StandardBasicTypes.STRING)
                .addScalar("resourceName", StandardBasicTypes.STRING)
                .addScalar("userName", StandardBasicTypes.STRING)
                .setResultTransformer(Transformers.aliasToBean(ResTerminalUserDto.class));
        List<ResTerminalUserDto> list = query.getResultList();
        if (list != null && list.size() != 0) {
            return list;
        }
        // Returns null instead of an empty list when nothing matches, so callers must handle null.
        return null;
    }

    private List<JSONObject> getEventDataForEs(TerminalEventDto terminalEventDto,long startTime, long endTime, int startNumber, int pageSize) {
        String connectionName = "es_terminal_event";
        // The two maps are keyed by event field names. Both fuzzy values may be null when the DTO
        // leaves them unset, and the batch lists carry the id lists set by findTerminalEventData.
        Map<String, String> fuzzyHashMap = new HashMap();
        fuzzyHashMap.put("eventSpecName", terminalEventDto.getEventSpecName());
        fuzzyHashMap.put("detailInfo", terminalEventDto.getDetailInfo());
        Map<String, List> batchHashMap = new HashMap();
        batchHashMap.put("resourceSpecId", terminalEventDto.getResourceSpecIdInArr());
        batchHashMap.put("resourceId", terminalEventDto.getResourceIdInArr());

        TimeInfo timeInfo = new TimeInfo();
        timeInfo.setFieldName("eventTime");
        // The window bounds go to the search service as strings of epoch milliseconds on the
        // eventTime field.
        timeInfo.setStartTime(String.valueOf(startTime));
        timeInfo.setEndTime(String.valueOf(endTime));

        String sortField = "eventTime";
        ResponseResult responseResult = esService.findEsEntityListByFuzzy(connectionName, fuzzyHashMap, batchHashMap,
                timeInfo, startNumber, pageSize, sortField);
        if (responseResult == null) {
            return new ArrayList<>();
        }
        // The result object is serialized to JSON and parsed back as a list of JSONObject so
        // callers can add fields to each event. A null response becomes an empty list.
        return JSONArray.parseArray(JSONObject.toJSONString(responseResult.getResult()), JSONObject.class);
    }
}

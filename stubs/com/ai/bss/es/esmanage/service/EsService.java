package com.ai.bss.es.esmanage.service;

import com.ai.abc.jpa.elastic.model.TimeInfo;
import com.ai.bss.infrastructure.protocol.ResponseResult;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the Elasticsearch service: an index is the JSON array in {@code <es.data-dir>/<index>.json};
 * no file means no documents.
 */
@Service
public class EsService {
    @Value("${es.data-dir}")
    private String dataDir;

    public ResponseResult findEsEntityListByFuzzy(String connectionName, Map<String, String> fuzzyHashMap,
            Map<String, List> batchHashMap, TimeInfo timeInfo, int startNumber, int pageSize, String sortField) {
        Path file = Paths.get(dataDir, connectionName + ".json");
        List<JSONObject> documents;
        try {
            documents = Files.exists(file)
                    ? JSON.parseArray(new String(Files.readAllBytes(file), StandardCharsets.UTF_8), JSONObject.class)
                    : Collections.<JSONObject>emptyList();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read index " + file, e);
        }
        long start = Long.parseLong(timeInfo.getStartTime());
        long end = Long.parseLong(timeInfo.getEndTime());
        List<JSONObject> page = documents.stream()
                .filter(document -> fuzzyHashMap.entrySet().stream().allMatch(fuzzy -> StringUtils.isEmpty(fuzzy.getValue())
                        || StringUtils.contains(document.getString(fuzzy.getKey()), fuzzy.getValue())))
                .filter(document -> batchHashMap.entrySet().stream().allMatch(batch -> batch.getValue() == null
                        || batch.getValue().contains(document.getString(batch.getKey()))))
                .filter(document -> {
                    Long time = document.getLong(timeInfo.getFieldName());
                    return time != null && time >= start && time <= end;
                })
                .sorted(Comparator.comparing((JSONObject document) -> document.getLongValue(sortField)).reversed())
                .skip(startNumber)
                .limit(pageSize)
                .collect(Collectors.toList());
        ResponseResult responseResult = new ResponseResult();
        responseResult.setResult(page);
        return responseResult;
    }
}

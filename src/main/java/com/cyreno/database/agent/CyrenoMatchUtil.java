/*
 * Turns a JSON criteria object into an HBase row-key scan range over an ordered list of key or
 * index columns, plus column-value filters for what the range cannot cover. Each criterion value
 * is encoded with HTableUtil.GenerateKeyBytes, and the encodings of the leading columns are joined
 * into one byte prefix; a range object using $lt, $lte, $gt or $gte on the last matched column
 * narrows the bounds further. CriteriaMatch needs the criteria to name exactly a leading run of
 * the columns. CriteriaMatch_all_column takes the longest such run and turns the leftover criteria
 * into SingleColumnValueFilters on family "f". CriteriaMatch_all_column_best runs that against the
 * primary key and every index of a schema and keeps whichever covers the most columns.
 */
package com.cyreno.database.agent;

import com.alibaba.fastjson.JSONObject;
import com.cyreno.util.common.ByteToObject;
import com.cyreno.util.table.HTableUtil;
import com.cyreno.util.table.CyrenoTableColumn;
import com.cyreno.util.table.CyrenoTableColumnEnum;
import com.cyreno.util.table.CyrenoTableIndex;
import com.cyreno.util.table.CyrenoTableSchema;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Stateless helpers; every method builds fresh result objects and keeps nothing between calls.
 */
public class CyrenoMatchUtil {
    /**
     * Returns null when the criteria cannot be served as a pure key range: more criteria than
     * columns, a criterion that is not one of the leading columns, a range object before the last
     * position, a value the key encoder rejects, or a range object without one or two operators.
     * Otherwise matched equals Criteria.size().
     */
    public static CyrenoCriteria CriteriaMatch(Map<String, CyrenoTableColumn> ColumnMap, String[] ColumnNames, JSONObject Criteria, boolean isKey) throws IOException {
        CyrenoCriteria result = null;
        // Each criterion must map to a distinct leading column, so more criteria than columns can
        // never match.
        if (Criteria.size() > ColumnNames.length) {
            return result;
        }
        boolean match = true;
        boolean lastJSONObject = false;
        JSONObject lastObject = null;
        CyrenoTableColumn last_column = null;
        // One slot per criterion; slot i holds the encoding of column i. The range slot at the
        // last position is left unfilled and never read.
        byte[][] bytess = new byte[Criteria.size()][];
        for (int i = 0; i < ColumnNames.length; i++) {
            String keyItem = ColumnNames[i];
            CyrenoTableColumn column = ColumnMap.get(keyItem);
            // Only the first Criteria.size() columns are checked. Because the counts are equal, a
            // criterion naming any later column leaves some leading column missing and fails the
            // containsKey test below.
            if (i >= Criteria.size()) {
                break;
            }
            if (!Criteria.containsKey(keyItem)) {
                match = false;
                break;
            }
            Object columnObject = Criteria.get(keyItem);
            // A null criterion is encoded as the single byte 0 rather than through the encoder, so
            // it still takes up one byte of the prefix.
            if (columnObject == null) {
                bytess[i] = new byte[1];
                bytess[i][0] = 0;
            } else {
                // Only the last matched column may carry a range object; its encoding is built
                // later, once per operator, so the slot stays empty here.
                if (i == Criteria.size() - 1) {
                    if (columnObject instanceof JSONObject) {
                        lastJSONObject = true;
                        lastObject = (JSONObject) columnObject;
                        last_column = column;
                    } else {
                        // A null encoding from GenerateKeyBytes means the value cannot form part
                        // of a key, which ends the match.
                        bytess[i] = HTableUtil.GenerateKeyBytes(column, columnObject);
                        if (bytess[i] == null) {
                            match = false;
                            break;
                        }
                    }
                } else {
                    // A range object in front of the last column would leave later columns without
                    // a fixed prefix, so it rules out a match.
                    if (columnObject instanceof JSONObject) {
                        match = false;
                        break;
                    } else {
                        bytess[i] = HTableUtil.GenerateKeyBytes(column, columnObject);
                        if (bytess[i] == null) {
                            match = false;
                            break;
                        }
                    }
                }
            }
        }
        if (match) {
            if (lastJSONObject) {
                // Sums only the equal-valued columns in front of the range column; the range
                // column's own bytes are added per operator below.
                int bytes_count = 0;
                for (int i = 0; i < Criteria.size() - 1; i++) {
                    bytes_count += bytess[i].length;
                }
                // With zero or more than two operators nothing is built and result stays null, so
                // the caller sees no match.
                if (lastObject.size() >= 1 && lastObject.size() <= 2) {
                    byte[] bytes_gte = new byte[bytes_count + 1];
                    byte[] bytes_lt = new byte[bytes_count + 1];
                    int bytes_index = 0;
                    for (int i = 0; i < Criteria.size() - 1; i++) {
                        System.arraycopy(bytess[i], 0, bytes_gte, bytes_index, bytess[i].length);
                        System.arraycopy(bytess[i], 0, bytes_lt, bytes_index, bytess[i].length);
                        bytes_index += bytess[i].length;
                    }
                    // Default bounds cover every key that continues the prefix with a byte 0 or 1.
                    // For prefix 41 42 the range is [41 42 00, 41 42 02), and these bounds stay in
                    // place for any operator that is not one of the four recognised ones.
                    bytes_gte[bytes_gte.length - 1] = 0;
                    bytes_lt[bytes_lt.length - 1] = 2;
                    result = new CyrenoCriteria();
                    result.matched = Criteria.size();
                    result.bytes_gt = bytes_gte;
                    result.bytes_gt_include = true;
                    result.bytes_lt = bytes_lt;
                    result.bytes_lt_include = false;
                    // Only a full primary key compares the raw value bytes directly; an index or a
                    // partial key uses the marker-byte form in the else branch.
                    if (isKey && Criteria.size() == ColumnNames.length) {
                        Iterator<String> keyIter = lastObject.keySet().iterator();
                        while (keyIter.hasNext()) {
                            String fuhao = keyIter.next();
                            Object columnObject = lastObject.get(fuhao);
                            byte[] bytes_object = HTableUtil.GenerateKeyBytes(last_column, columnObject);
                            byte[] bytes_inner = new byte[bytes_count + bytes_object.length];
                            int bytes_index_inner = 0;
                            for (int i = 0; i < Criteria.size() - 1; i++) {
                                System.arraycopy(bytess[i], 0, bytes_inner, bytes_index_inner, bytess[i].length);
                                bytes_index_inner += bytess[i].length;
                            }
                            System.arraycopy(bytes_object, 0, bytes_inner, bytes_index_inner, bytes_object.length);
                            // Each operator replaces one side of the range; with $gt and $gte both
                            // present, whichever the key iterator returns later wins.
                            if (fuhao.equals("$lt")) {
                                result.bytes_lt = bytes_inner;
                                result.bytes_lt_include = false;
                            } else if (fuhao.equals("$lte")) {
                                result.bytes_lt = bytes_inner;
                                result.bytes_lt_include = true;
                            } else if (fuhao.equals("$gt")) {
                                result.bytes_gt = bytes_inner;
                                result.bytes_gt_include = false;
                            } else if (fuhao.equals("$gte")) {
                                result.bytes_gt = bytes_inner;
                                result.bytes_gt_include = true;
                            }
                        }
                    } else {
                        // For an index or a partial key, the trailing marker byte decides whether
                        // keys whose range column equals the value fall inside. With value v, keys
                        // holding v continue as prefix+v followed by 0 or 1. So prefix+v+0 sits
                        // below them all and prefix+v+2 sits above them all.
                        Iterator<String> keyIter = lastObject.keySet().iterator();
                        while (keyIter.hasNext()) {
                            String fuhao = keyIter.next();
                            Object columnObject = lastObject.get(fuhao);
                            byte[] bytes_object = HTableUtil.GenerateKeyBytes(last_column, columnObject);
                            byte[] bytes_inner = new byte[bytes_count + bytes_object.length + 1];
                            int bytes_index_inner = 0;
                            for (int i = 0; i < Criteria.size() - 1; i++) {
                                System.arraycopy(bytess[i], 0, bytes_inner, bytes_index_inner, bytess[i].length);
                                bytes_index_inner += bytess[i].length;
                            }
                            System.arraycopy(bytes_object, 0, bytes_inner, bytes_index_inner, bytes_object.length);
                            // prefix+v+0 exclusive: every key holding v starts at or after this
                            // bound, so all of them are excluded.
                            if (fuhao.equals("$lt")) {
                                bytes_inner[bytes_inner.length - 1] = 0;
                                result.bytes_lt = bytes_inner;
                                result.bytes_lt_include = false;
                            } else if (fuhao.equals("$lte")) {
                                // prefix+v+2 exclusive: keys holding v followed by 0 or 1 sort
                                // below this, so they are kept.
                                bytes_inner[bytes_inner.length - 1] = 2;
                                result.bytes_lt = bytes_inner;
                                result.bytes_lt_include = false;
                            } else if (fuhao.equals("$gt")) {
                                // A lower bound of prefix+v+2, exclusive, skips every key holding
                                // v that continues with 0 or 1.
                                bytes_inner[bytes_inner.length - 1] = 2;
                                result.bytes_gt = bytes_inner;
                                result.bytes_gt_include = false;
                            } else if (fuhao.equals("$gte")) {
                                // prefix+v+0 inclusive starts the range at the first key that
                                // holds v.
                                bytes_inner[bytes_inner.length - 1] = 0;
                                result.bytes_gt = bytes_inner;
                                result.bytes_gt_include = true;
                            }
                        }
                    }
                }
            } else {
                // Every matched criterion is a plain value or null, so all Criteria.size() slots
                // are filled.
                int bytes_count = 0;
                for (int i = 0; i < Criteria.size(); i++) {
                    bytes_count += bytess[i].length;
                }
                // A full primary key names exactly one row, so both bounds are that key,
                // inclusive; the final step below turns this into a half-open range.
                if (isKey && Criteria.size() == ColumnNames.length) {
                    byte[] get_key = new byte[bytes_count];
                    int bytes_index = 0;
                    for (int i = 0; i < Criteria.size(); i++) {
                        System.arraycopy(bytess[i], 0, get_key, bytes_index, bytess[i].length);
                        bytes_index += bytess[i].length;
                    }
                    result = new CyrenoCriteria();
                    result.matched = Criteria.size();
                    result.bytes_gt = get_key;
                    result.bytes_gt_include = true;
                    result.bytes_lt = get_key;
                    result.bytes_lt_include = true;
                } else {
                    // A partial prefix, or any index, gets the same 0/2 bracket as the range
                    // default: for a single one-byte column 07 the range is [07 00, 07 02).
                    byte[] bytes_gte = new byte[bytes_count + 1];
                    byte[] bytes_lt = new byte[bytes_count + 1];
                    int bytes_index = 0;
                    for (int i = 0; i < Criteria.size(); i++) {
                        System.arraycopy(bytess[i], 0, bytes_gte, bytes_index, bytess[i].length);
                        System.arraycopy(bytess[i], 0, bytes_lt, bytes_index, bytess[i].length);
                        bytes_index += bytess[i].length;
                    }
                    bytes_gte[bytes_gte.length - 1] = 0;
                    bytes_lt[bytes_lt.length - 1] = 2;
                    result = new CyrenoCriteria();
                    result.matched = Criteria.size();
                    result.bytes_gt = bytes_gte;
                    result.bytes_gt_include = true;
                    result.bytes_lt = bytes_lt;
                    result.bytes_lt_include = false;
                }
            }
        }
        // Equal inclusive bounds are rewritten as [key, key+00). No byte string sorts strictly
        // between key and key followed by 00, so the scan still returns only that key. Example:
        // [41 42, 41 42] becomes [41 42, 41 42 00) with the upper side exclusive. This also
        // catches a full-key range whose $gte and $lte hold the same value.
        if (result != null && result.bytes_gt_include && result.bytes_lt_include && Bytes.compareTo(result.bytes_gt, result.bytes_lt) == 0) {
            byte[] bytes_lt_new = new byte[result.bytes_lt.length + 1];
            System.arraycopy(result.bytes_lt, 0, bytes_lt_new, 0, result.bytes_lt.length);
            bytes_lt_new[bytes_lt_new.length - 1] = 0;
            result.bytes_lt = bytes_lt_new;
            result.bytes_lt_include = false;
        }
        return result;
    }

    /**
     * The primary key result is computed first and marked isKey. An index replaces it only when it
     * matches strictly more columns, so ties go to the key and then to the earlier index;
     * index_index records which entry of schema.Indexes won.
     */
    public static CyrenoCriteria_all_column CriteriaMatch_all_column_best(CyrenoTableSchema schema, JSONObject Criteria) throws IOException {
        CyrenoCriteria_all_column result = CriteriaMatch_all_column(schema.ColumnMap, schema.Key, Criteria);
        result.isKey = true;
        for (int i = 0; i < schema.Indexes.size(); i++) {
            CyrenoTableIndex index_tmp = schema.Indexes.get(i);
            CyrenoCriteria_all_column result_tmp = CriteriaMatch_all_column(schema.ColumnMap, index_tmp.Key, Criteria);
            result_tmp.isKey = false;
            result_tmp.index_index = i;
            if (result_tmp.criteria.matched > result.criteria.matched) {
                result = result_tmp;
            }
        }
        return result;
    }

    /**
     * Unlike CriteriaMatch, this never rejects the criteria. It takes the longest leading run of
     * ColumnNames present in Criteria as the key range, stopping at the first missing column or at
     * the first range object. Every criterion outside that run becomes a filter. matchedColumnMap
     * records which criteria the range already covers so the filter loop skips them.
     */
    public static CyrenoCriteria_all_column CriteriaMatch_all_column(Map<String, CyrenoTableColumn> ColumnMap, String[] ColumnNames, JSONObject Criteria) throws IOException {
        CyrenoCriteria_all_column result = new CyrenoCriteria_all_column();
        boolean lastJSONObject = false;
        JSONObject lastObject = null;
        CyrenoTableColumn last_column = null;
        List<byte[]> bytesList = new ArrayList<>();
        Map<String, Boolean> matchedColumnMap = new HashMap<>();
        for (int i = 0; i < ColumnNames.length; i++) {
            String keyItem = ColumnNames[i];
            CyrenoTableColumn column = ColumnMap.get(keyItem);
            // The first missing column ends the prefix; columns after it can only be filtered,
            // even when they appear in the criteria.
            if (!Criteria.containsKey(keyItem)) {
                break;
            }
            result.criteria.matched++;
            matchedColumnMap.put(keyItem, true);
            Object columnObject = Criteria.get(keyItem);
            if (columnObject == null) {
                byte[] bytes = new byte[1];
                bytes[0] = 0;
                bytesList.add(bytes);
            } else {
                // A range object is counted as matched and ends the prefix, because no column
                // after it can add a fixed value to the key.
                if (columnObject instanceof JSONObject) {
                    lastJSONObject = true;
                    lastObject = (JSONObject) columnObject;
                    last_column = column;
                    break;
                } else {
                    // Unlike CriteriaMatch, a null encoding is added to the list as is and not
                    // checked here.
                    byte[] bytes = HTableUtil.GenerateKeyBytes(column, columnObject);
                    bytesList.add(bytes);
                }
            }
        }
        // A range object forms bounds only with one or two operators. Otherwise its column stays
        // a filter, and the equal prefix alone bounds the rows.
        if (lastJSONObject && (lastObject.size() < 1 || lastObject.size() > 2)) {
            lastJSONObject = false;
            result.criteria.matched--;
            matchedColumnMap.remove(last_column.Name);
        }
        if (lastJSONObject) {
            int bytes_count = 0;
            for (int i = 0; i < bytesList.size(); i++) {
                byte[] bytes = bytesList.get(i);
                bytes_count += bytes.length;
            }
            // After the check above, the range object always has one or two operators at this
            // point, so this branch always runs.
            if (lastObject.size() >= 1 && lastObject.size() <= 2) {
                byte[] bytes_gte = new byte[bytes_count + 1];
                byte[] bytes_lt = new byte[bytes_count + 1];
                int bytes_index = 0;
                for (int i = 0; i < bytesList.size(); i++) {
                    byte[] bytes = bytesList.get(i);
                    System.arraycopy(bytes, 0, bytes_gte, bytes_index, bytes.length);
                    System.arraycopy(bytes, 0, bytes_lt, bytes_index, bytes.length);
                    bytes_index += bytes.length;
                }
                bytes_gte[bytes_gte.length - 1] = 0;
                bytes_lt[bytes_lt.length - 1] = 2;
                result.criteria.bytes_gt = bytes_gte;
                result.criteria.bytes_gt_include = true;
                result.criteria.bytes_lt = bytes_lt;
                result.criteria.bytes_lt_include = false;
                // Here a full match is judged only by column count, with no isKey flag. The range
                // column counts, so the raw-value bounds are used only when it is the last column
                // of the list.
                if (result.criteria.matched == ColumnNames.length) {
                    Iterator<String> keyIter = lastObject.keySet().iterator();
                    while (keyIter.hasNext()) {
                        String fuhao = keyIter.next();
                        Object columnObject = lastObject.get(fuhao);
                        byte[] bytes_object = HTableUtil.GenerateKeyBytes(last_column, columnObject);
                        byte[] bytes_inner = new byte[bytes_count + bytes_object.length];
                        int bytes_index_inner = 0;
                        for (int i = 0; i < bytesList.size(); i++) {
                            byte[] bytes = bytesList.get(i);
                            System.arraycopy(bytes, 0, bytes_inner, bytes_index_inner, bytes.length);
                            bytes_index_inner += bytes.length;
                        }
                        System.arraycopy(bytes_object, 0, bytes_inner, bytes_index_inner, bytes_object.length);
                        if (fuhao.equals("$lt")) {
                            result.criteria.bytes_lt = bytes_inner;
                            result.criteria.bytes_lt_include = false;
                        } else if (fuhao.equals("$lte")) {
                            result.criteria.bytes_lt = bytes_inner;
                            result.criteria.bytes_lt_include = true;
                        } else if (fuhao.equals("$gt")) {
                            result.criteria.bytes_gt = bytes_inner;
                            result.criteria.bytes_gt_include = false;
                        } else if (fuhao.equals("$gte")) {
                            result.criteria.bytes_gt = bytes_inner;
                            result.criteria.bytes_gt_include = true;
                        }
                    }
                } else {
                    // Same marker scheme as in CriteriaMatch: keys that hold value v continue as
                    // prefix+v followed by 0 or 1, so a trailing 0 lies just below them and a
                    // trailing 2 just above.
                    Iterator<String> keyIter = lastObject.keySet().iterator();
                    while (keyIter.hasNext()) {
                        String fuhao = keyIter.next();
                        Object columnObject = lastObject.get(fuhao);
                        byte[] bytes_object = HTableUtil.GenerateKeyBytes(last_column, columnObject);
                        byte[] bytes_inner = new byte[bytes_count + bytes_object.length + 1];
                        int bytes_index_inner = 0;
                        for (int i = 0; i < bytesList.size(); i++) {
                            byte[] bytes = bytesList.get(i);
                            System.arraycopy(bytes, 0, bytes_inner, bytes_index_inner, bytes.length);
                            bytes_index_inner += bytes.length;
                        }
                        System.arraycopy(bytes_object, 0, bytes_inner, bytes_index_inner, bytes_object.length);
                        if (fuhao.equals("$lt")) {
                            bytes_inner[bytes_inner.length - 1] = 0;
                            result.criteria.bytes_lt = bytes_inner;
                            result.criteria.bytes_lt_include = false;
                        } else if (fuhao.equals("$lte")) {
                            bytes_inner[bytes_inner.length - 1] = 2;
                            result.criteria.bytes_lt = bytes_inner;
                            result.criteria.bytes_lt_include = false;
                        } else if (fuhao.equals("$gt")) {
                            bytes_inner[bytes_inner.length - 1] = 2;
                            result.criteria.bytes_gt = bytes_inner;
                            result.criteria.bytes_gt_include = false;
                        } else if (fuhao.equals("$gte")) {
                            bytes_inner[bytes_inner.length - 1] = 0;
                            result.criteria.bytes_gt = bytes_inner;
                            result.criteria.bytes_gt_include = true;
                        }
                    }
                }
            }
        } else {
            // Covers both an all-equal prefix and a range object dropped above; in the latter case
            // bytesList holds only the columns in front of it.
            int bytes_count = 0;
            for (int i = 0; i < bytesList.size(); i++) {
                byte[] bytes = bytesList.get(i);
                bytes_count += bytes.length;
            }
            // Every listed column has an equal value, so the bounds name one exact key; the step
            // at the end makes the upper bound exclusive.
            if (result.criteria.matched == ColumnNames.length) {
                byte[] get_key = new byte[bytes_count];
                int bytes_index = 0;

                for (int i = 0; i < bytesList.size(); i++) {
                    byte[] bytes = bytesList.get(i);
                    System.arraycopy(bytes, 0, get_key, bytes_index, bytes.length);
                    bytes_index += bytes.length;
                }
                result.criteria.bytes_gt = get_key;
                result.criteria.bytes_gt_include = true;
                result.criteria.bytes_lt = get_key;
                result.criteria.bytes_lt_include = true;
            } else {
                // When not even the first column is in the criteria, bytes_count is 0 and the
                // range is the single-byte pair [00, 02), left to the filters to narrow.
                byte[] bytes_gte = new byte[bytes_count + 1];
                byte[] bytes_lt = new byte[bytes_count + 1];
                int bytes_index = 0;
                for (int i = 0; i < bytesList.size(); i++) {
                    byte[] bytes = bytesList.get(i);
                    System.arraycopy(bytes, 0, bytes_gte, bytes_index, bytes.length);
                    System.arraycopy(bytes, 0, bytes_lt, bytes_index, bytes.length);
                    bytes_index += bytes.length;
                }
                bytes_gte[bytes_gte.length - 1] = 0;
                bytes_lt[bytes_lt.length - 1] = 2;
                result.criteria.bytes_gt = bytes_gte;
                result.criteria.bytes_gt_include = true;
                result.criteria.bytes_lt = bytes_lt;
                result.criteria.bytes_lt_include = false;
            }
        }
        // Every criterion not used in the key range becomes a filter on family "f" with the
        // criterion name as qualifier. This includes columns after the first gap, columns after a
        // range object, and a range object that was dropped.
        Iterator<String> keyIter = Criteria.keySet().iterator();
        while (keyIter.hasNext()) {
            String key = keyIter.next();
            if (matchedColumnMap.containsKey(key)) {
                continue;
            }
            Object columnObject = Criteria.get(key);
            CyrenoTableColumn column = ColumnMap.get(key);
            // A null criterion is compared EQUAL to an empty byte array, whereas an empty string
            // is compared to a single 0 byte below, so the two select different stored values.
            if (columnObject == null) {
                SingleColumnValueFilter filter = new SingleColumnValueFilter(ByteToObject.toBytes("f"), ByteToObject.toBytes(key), CompareFilter.CompareOp.EQUAL, new byte[0]);
                // With setFilterIfMissing(true), HBase drops rows that lack the column entirely
                // instead of letting them pass.
                filter.setFilterIfMissing(true);
                result.criteria.filterList.add(filter);
            } else {
                // Each recognised operator adds its own filter, so $gt and $lt together form two
                // filters that must both pass; any other operator name adds nothing.
                if (columnObject instanceof JSONObject) {
                    JSONObject columnJSON = (JSONObject) columnObject;
                    Iterator<String> keyIterInner = columnJSON.keySet().iterator();
                    while (keyIterInner.hasNext()) {
                        String fuhao = keyIterInner.next();
                        // Filter values use GenerateBytes, the column-value encoding, not the key
                        // encoding used for the range prefix.
                        byte[] bytes_object = HTableUtil.GenerateBytes(column, columnJSON.get(fuhao));
                        /**
                         * 非key字段空串查询时,以单个0字节代替空串
                         */
                        if ((column.Type == CyrenoTableColumnEnum.STRING || column.Type == CyrenoTableColumnEnum.COMPRESSSTRING) && bytes_object != null && bytes_object.length == 0) {
                            byte[] column_bytesInner = new byte[1];
                            column_bytesInner[0]=0;
                            bytes_object=column_bytesInner;
                        }
                        if (fuhao.equals("$lt")) {
                            SingleColumnValueFilter filter = new SingleColumnValueFilter(ByteToObject.toBytes("f"), ByteToObject.toBytes(key), CompareFilter.CompareOp.LESS, bytes_object);
                            filter.setFilterIfMissing(true);
                            result.criteria.filterList.add(filter);
                        } else if (fuhao.equals("$lte")) {
                            SingleColumnValueFilter filter = new SingleColumnValueFilter(ByteToObject.toBytes("f"), ByteToObject.toBytes(key), CompareFilter.CompareOp.LESS_OR_EQUAL, bytes_object);
                            filter.setFilterIfMissing(true);
                            result.criteria.filterList.add(filter);
                        } else if (fuhao.equals("$gt")) {
                            SingleColumnValueFilter filter = new SingleColumnValueFilter(ByteToObject.toBytes("f"), ByteToObject.toBytes(key), CompareFilter.CompareOp.GREATER, bytes_object);
                            filter.setFilterIfMissing(true);
                            result.criteria.filterList.add(filter);
                        } else if (fuhao.equals("$gte")) {
                            SingleColumnValueFilter filter = new SingleColumnValueFilter(ByteToObject.toBytes("f"), ByteToObject.toBytes(key), CompareFilter.CompareOp.GREATER_OR_EQUAL, bytes_object);
                            filter.setFilterIfMissing(true);
                            result.criteria.filterList.add(filter);
                        }
                    }
                } else {
                    // A plain value becomes one EQUAL filter on its column.
                    byte[] bytes_object = HTableUtil.GenerateBytes(column, columnObject);
                    /**
                     * 非key字段空串查询时,以单个0字节代替空串
                     */
                    if ((column.Type == CyrenoTableColumnEnum.STRING || column.Type == CyrenoTableColumnEnum.COMPRESSSTRING) && bytes_object != null && bytes_object.length == 0) {
                        byte[] column_bytesInner = new byte[1];
                        column_bytesInner[0]=0;
                        bytes_object=column_bytesInner;
                    }
                    SingleColumnValueFilter filter = new SingleColumnValueFilter(ByteToObject.toBytes("f"), ByteToObject.toBytes(key), CompareFilter.CompareOp.EQUAL, bytes_object);
                    filter.setFilterIfMissing(true);
                    result.criteria.filterList.add(filter);
                }
            }
        }
        // Same rewrite as in CriteriaMatch: equal inclusive bounds become [key, key+00) with the
        // upper side exclusive. For example, [05, 05] becomes [05, 05 00).
        if (result != null && result.criteria.bytes_gt_include && result.criteria.bytes_lt_include && Bytes.compareTo(result.criteria.bytes_gt, result.criteria.bytes_lt) == 0) {
            byte[] bytes_lt_new = new byte[result.criteria.bytes_lt.length + 1];
            System.arraycopy(result.criteria.bytes_lt, 0, bytes_lt_new, 0, result.criteria.bytes_lt.length);
            bytes_lt_new[bytes_lt_new.length - 1] = 0;
            result.criteria.bytes_lt = bytes_lt_new;
            result.criteria.bytes_lt_include = false;
        }
        // matched counts only the columns in the key range, which is how
        // CriteriaMatch_all_column_best compares candidates.
        return result;
    }
}

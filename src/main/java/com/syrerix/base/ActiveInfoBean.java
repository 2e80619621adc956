/*
 * Holds a response envelope of an integer code, a message string and a nested data object, read
 * and written only through plain getters and setters with no checks. The nested object carries
 * counters, identifiers, a long timestamp and a list of history entries, each pairing an integer
 * result with a long time. The field names are the JSON keys a reflective mapper such as Gson
 * binds, so renaming a field changes which key it reads.
 */
package com.syrerix.base;

import java.util.List;

public class ActiveInfoBean {

    /**
     * Keeps its default of 0 when the key is absent from parsed JSON; BaseProtocol.execute checks
     * the same top-level code key in the raw body and treats only 200 as success.
     */
    private int code;
    private DataDTO data;
    private String message;

    public int getCode() {
        return code;
    }

    public DataDTO getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setData(DataDTO data) {
        this.data = data;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public static class DataDTO {

        /**
         * Long rather than int, as time in HisDTO is, so values past the int range, for example
         * 1,700,000,000,000, fit without overflow.
         */
        private long activeTime;
        private int asset;
        private int count;
        private int maxCount;
        private int outdate;
        private int pc;
        private String pid;
        private String verify;
        /**
         * Stays null rather than empty when the key is missing from parsed JSON, so callers must
         * check for null before iterating.
         */
        private List<HisDTO> his;

        public long getActiveTime() {
            return activeTime;
        }

        public int getAsset() {
            return asset;
        }

        public int getCount() {
            return count;
        }

        public int getMaxCount() {
            return maxCount;
        }

        public int getOutdate() {
            return outdate;
        }

        public int getPc() {
            return pc;
        }

        public String getPid() {
            return pid;
        }

        public String getVerify() {
            return verify;
        }

        public List<HisDTO> getHis() {
            return his;
        }

        public void setActiveTime(long activeTime) {
            this.activeTime = activeTime;
        }

        public void setAsset(int asset) {
            this.asset = asset;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public void setMaxCount(int maxCount) {
            this.maxCount = maxCount;
        }

        public void setOutdate(int outdate) {
            this.outdate = outdate;
        }

        public void setPc(int pc) {
            this.pc = pc;
        }

        public void setPid(String pid) {
            this.pid = pid;
        }

        public void setVerify(String verify) {
            this.verify = verify;
        }

        public void setHis(List<HisDTO> his) {
            this.his = his;
        }

        /**
         * One entry of his, pairing an integer result with a long time value.
         */
        public static class HisDTO {

            private int res;
            private long time;

            public int getRes() {
                return res;
            }

            public long getTime() {
                return time;
            }

            public void setRes(int res) {
                this.res = res;
            }

            public void setTime(long time) {
                this.time = time;
            }
        }
    }
}

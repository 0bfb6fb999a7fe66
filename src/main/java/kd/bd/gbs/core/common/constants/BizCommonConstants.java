/*
 * Shared constants: default initial capacities for collections, common property keys used in
 * queries and saves, status codes, one-digit strings, and the project names that are passed to
 * ResManager.loadKDString when loading localized messages. As interface fields they are implicitly
 * public, static and final.
 */
package kd.bd.gbs.core.common.constants;

/**
 * 通用的常量
 *
 */
public interface BizCommonConstants {

        /**
         * 数组,集合及哈希类数据结构创建时的默认初始化容量
         */
        int INITCAPACITY_ARRAYLIST = 10;
        /**
         * 16 matches the JDK's default capacity for HashMap and HashSet, so maps and sets sized
         * with these constants behave like default-built ones.
         */
        int INITCAPACITY_HASHMAP = 16;
        int INITCAPACITY_HSAHSET = 16;
        /**
         * 11 is the JDK's default Hashtable capacity.
         */
        int INITCAPACITY_HASHTABLE = 11;

        /**
         * 逗号符号
         */
        String COMMA_SYMBOL = ",";
        /**
         * 空字符串
         */
        String EMPTY = "";
        /**
         * 通用属性,名称
         */
        String NAME = "name";
        /**
         * 通用属性,编码
         */
        String NUMBER = "number";
        /**
         * 通用属性,修改人
         */
        String MODIFIER = "modifier";
        /**
         * 通用属性,修改时间
         */
        String MODIFYTIME = "modifytime";

        String WBPAGE = "wbpage";
        /**
         * 通用属性,实体标识
         */
        String ENTITY = "entity";

        /**
         * 通用属性,编码组
         */
        String GROUP = "group";
        /**
         * 通用属性,是否系统预置
         */
        String IS_SYSPRESET = "issyspreset";
        /**
         * 状态
         */
        String STATUS = "status";

        String STATUS_A = "A";

        String STATUS_B = "B";

        String STATUS_C = "C";

        /**
         * A dotted property path that reaches the number of the referenced entity, not its name.
         */
        String ENTITY_NAME = "entity.number";
        String ENTRYENTITY = "entryentity";
        String GROUP_NUMBER = "groupNumber";

        /**
         * id
         */
        String ID = "id";

        /**
         * 实体boid
         */
        String BOID = "boid";

        /**
         * 启用
         */
        String ENABLE = "enable";
        /**
         * 是否启用; 1:启用
         */
        String ENABLED = "1";
        /** "0" **/
        String ZERO = "0";
        /** "1" **/
        String ONE = "1";

        /**
         * 2
         */
        String TWO = "2";

        /**
         * 3
         */
        String THREE = "3";

        /** 核心工程bd-gbs-core**/
        String BD_GBS_CORE = "bd-gbs-core";

        /** 插件工程bd-gbs-plugin**/
        String BD_GBS_PLUGIN = "bd-gbs-plugin";

        /** 前端插件工程bd-gbs-formplugin**/
        String BD_GBS_FORMPLUGIN = "bd-gbs-formplugin";

        /** 通用字段连接符 ‘|’**/
        String VERTICAL_LINE = "|";

        /** 扩展页签标识**/
        String EXTENDTABPAGE = "extendtabpage";

        String PAGE_GBS_CARDDATASETCONFIG = "gbs_carddatasetconfig";

}

/*
 * Gathers the map module's shared constants: task kinds, run states, timeouts, file names, read
 * and write selectors, step codes and pixel colours. Timeouts are in milliseconds: Timeout.READ =
 * 5 * 60 * 1000 = 300000, and SWITCH_PALLET_ALL = 7 * 10 * 60 * 1000 = 4200000, or 70 minutes.
 * MIN_AVAILABLE_SIZE is 50 * 1024 * 1024 = 52428800 bytes. READ and WRITE values are single bits
 * with ALL = 0, but INIT and MAP_INFO share 0x1 and cannot be told apart. Step codes sit in
 * decimal blocks: OP_STATE 1000 to 4000, TASK_STEP 2000 to 2005 and UPLOAD_STEP 3000 to 3006, so
 * OP_STATE.SWITCH_PALLET equals TASK_STEP.CONVERT.
 */
package com.velrerix.umap.data;

/**
 * <p>Description:  封装常量
 */
public interface UMapConst {
    /**
     * Log tag. Among the plain constants that follow, the run states are not in declaration order:
     * STATE_CANCELED is 0x03 and STATE_FAIL is 0x04. TASK_STATE uses 0x03 for FAIL, so values from
     * the two sets must not be compared with each other.
     */
    String TAG = "UMapManager";

    /*******最多检测机器是否在线的次数********************************************************************************************/
    int RETRY_TIMES = 3;

    /*******通用任务ID********************************************************************************************/
    String TASK_ID = "task-id";
    /*******任务种类********************************************************************************************/
    /**
     * 普通指令
     */
    int TASK_NORMAL = 0x00;
    /**
     * 读取点、线集合
     */
    int TASK_READ = 0x01;
    /**
     * 生成地图文件（区域，常驻任务，虚拟轨迹等等）
     */
    int TASK_WRITE = 0x02;
    /**
     * 从server上下载地图文件
     */
    int TASK_DOWNLOAD = 0x03;
    /**
     * 上传地图到server上，操作流程：生成压缩包，然后上传到ftp，发送指令通知server上传完成
     */
    int TASK_UPLOAD = 0x04;
    /**
     * 删除地图,当server收到删除指令的时候，删除指定的地图文件
     */
    int TASK_DELETE = 0x05;
    /**
     * 当前地图升级,执行：从server上读取md5和上传地图时保存在ftp上的地图id一致进行升级，不一致，先下载，再升级
     */
    int TASK_UPGRADE = 0x06;
    /**
     * 使用当前地图
     */
    int TASK_USE_MAP = 0x07;
    /**
     * 切换托盘指令
     */
    int TASK_SWITCH_PALLET = 0x08;
    /**
     * 重定位到指定点
     */
    int TASK_RELOCATON = 0x09;


    /*******区域的移动速度********************************************************************************************/
    /**
     * 区域的移动速度
     */
    float ZONE_SPEED = 0.3f;

    /*******同步超时默认超时********************************************************************************************/
    /**
     * 同步超时默认超时
     */
    int TIMEOUT = 10 * 1000;

    /*******最低需要的机器存储空间大小********************************************************************************************/
    /**
     * 存储空间小于50M抛错
     */
    long MIN_AVAILABLE_SIZE = 50 * 1024 * 1024L;
    /**
     * 当前并发任务数
     */
    int MAX_TASK_COUNT = Integer.MAX_VALUE - 1000;
    /**
     * 最大并发数
     */
    int MAX_RUN_COUNT = 4;
    /*******流程执行状态********************************************************************************************/
    /**
     * 未执行
     */
    int STATE_NONE = 0;
    /**
     * 执行中
     */
    int STATE_ING = 1;
    /**
     * 执行成功
     */
    int STATE_SUCCESS = 0x02;
    /**
     * 执行失败
     */
    int STATE_FAIL = 0x04;
    /**
     * 取消执行
     */
    int STATE_CANCELED = 0x03;

    /**
     * 默认的缓冲buffer
     */
    int BUFFER_SIZE = 8 * 1024;

    /**
     * 地图压缩包的后缀名
     */
    String MAP_SUFFIX = ".tar.gz";
    /*******分页步长********************************************************************************************/
    /**
     * 点的分页配置
     */
    int POINT_PAGE_SIZE = 12;

    /*******文件后缀名********************************************************************************************/
    interface MapFile {
        /**
         * map.json
         */
        String MAP_JSON_FILE_NAME = "map.json";
        /**
         * map.umap
         */
        String UMAP_FILE_NAME = "map.umap";
        /**
         * map.pw
         */
        String PW_FILE_NAME = "map.pw";

        /**
         * map.png
         */
        String MAP_PNG_FILE_NAME = "map.png";

        /**
         * map_thumbnail.png
         */
        String MAP_THUMBNAIL_FILE_NAME = "map_thumbnail.png";

        /**
         * md5.txt
         */
        String MD5_FILE_NAME = "md5.txt";

        /**
         * .map
         */
        String MAP_FILE_SUFFIX = ".map";

        /**
         * .map
         */
        String MAP_JSON_FILE_SUFFIX = ".map";

        /**
         * .json
         */
        String JSON_FILE_SUFFIX = ".json";

        /**
         * .pw
         */
        String PW_FILE_SUFFIX = ".pw";

        /**
         * .umap
         */
        String UMAP_FILE_SUFFIX = ".umap";

        /**
         * 备份临时目录的后缀
         */
        String BAK_PALLET_SUFFIX = "-bak-pallet";

        /**
         * 本地下载缓存目录的后缀
         */
        String LOCAL_DOWNLOAD_CACHE_SUFFIX = ".download";

        /**
         * 本地下载缓存压缩包的后缀
         */
        String LOCAL_DOWNLOAD_CACHE_SUFFIX_ZIP = ".download.tar.gz";
    }



    /*******版本********************************************************************************************/
    interface Version {
        /**
         * Versions are plain ints compared by value; DEFAULT 0 is below every numbered version.
         */
        int DEFAULT = 0;
        int V_1 = 1;
        int V_2 = 2;
        /**
         * V_1_1_0 is an alias of V_1, so both equal 1 and cannot be told apart.
         */
        int V_1_1_0 = V_1;
        /**
         * CURR resolves to V_2, that is 2, so anything compared with CURR moves with it when it is
         * pointed at another version.
         */
        int CURR = V_2;
    }

    /*******点位朝向********************************************************************************************/
    interface Orientation {
        /**
         * 前进，默认朝向
         */
        int ADVANCE = 1;
        /**
         * 后退，默认朝向
         */
        int BACK = 2;
        /**
         * 左平移，默认朝向
         */
        int SHIFT_LEFT = 3;
        /**
         * 右平移，默认朝向
         */
        int SHIFT_RIGHT = 4;
    }


    /*******托盘方向********************************************************************************************/
    interface Direction {

        /**
         * 前进 forward
         */
        int FORWARD = 1;
        /**
         * 后退 reverse
         */
        int REVERSE = 2;
        /**
         * 双向
         */
        int TWO_WAY = 3;
    }

    /*******指令超时********************************************************************************************/
    interface Timeout {
        /**
         * 读取地图超时
         */
        int READ = 5 * 60 * 1000;
        /**
         * 写入地图超时
         */
        int WRITE = 3 * 60 * 1000;
        /**
         * 上传地图超时
         */
        int UPLOAD = 5 * 60 * 1000;

        /**
         * 机器上传结果给ftp以后，告知APP的超时
         */
        int UPLOAD_SUCCESS_NOTIFY = 5 * 60 * 1000;


        /**
         * 下载地图超时
         */
        int DOWNLOAD = 5 * 60 * 1000;
        /**
         * 删除地图超时
         */
        int DELETE = 5 * 60 * 1000;
         /**
         * 升级地图,指定单个地图
         */
        int UPGRADE_SINGLE_FILE = 5 * 60 * 1000;

        /**
         * 升级地图,执行所有地图
         */
        int UPGRADE_ALL = 50 * 60 * 1000;

        /**
         * 当用户选择激活的最大版本时，需要先设置地图，然后在切换托盘（需要check）
         */
        int SET_MAX_MAP = 15 * 60 * 1000;

        /**
         * 设置当前地图
         */
        int SET_MAP = 5 * 60 * 1000;
        /**
         * 一般的切换托盘超时
         */
        int SWITCH_PALLET = 7 * 60 * 1000;
        /**
         * SWITCH_PALLET_ALL
         */
        int SWITCH_PALLET_ALL = 7 * 10 * 60 * 1000;

        /**
         * 从本地读取地图
         */
        int GET_MAP = 30 * 1000;
        /**
         * 获取地图列表
         */
        int GET_MAP_LIST =  60 * 1000;

        /**
         * 1分钟
         */
        int MINUTE = 1 * 60 * 1000;

        /**
         * 1分钟
         */
        int GET_REMOTE_MAP_MD5 =  60 * 1000;

        /**
         * 重定位超时时间1分钟
         */
        int RELOCATION =  60 * 1000;

    }

    /*******读取指令的读取的读取数据对象********************************************************************************************/
    interface
    READ {
        /**
         * 所有地图信息
         */
        int ALL = 0x000000;
        /**
         *地图xml的基本信息
         */
        int INIT = 0x00000001;
        /**
         * 地图信息
         */
        int MAP_INFO = 0x00000001;
        /**
         * 所有的点
         */
        int POINTS = 0x00000002;

        /**
         * 某个类型的点
         */
        int POINTS_BY_TYPE = 0x00000004;
        /**
         * 某个点的信息
         */
        int POINT = 0x00000008;

        /**
         * 所有常驻任务
         */
        int ROUTES = 0x000000010;
        /**
         * 指定常驻任务
         */
        int ROUTE = 0x00000020;


        /**
         * 所有的二维码
         */
        int QRCODES = 0x00000040;

        /**
         * 所有虚拟轨道线
         */
        int TRACKS = 0x000000080;

        /**
         * 所有虚拟墙线
         */
        int VIRTUAL_WALL = 0x00000100;

        /**
         * 所有区域，测量
         */
        int ZONES = 0x000000200;

        /**
         * 路网
         */
        int ROAD_NETWORK = 0x00000400;

        /**
         * 所有分组信息
         */
        int GROUP = 0x00000800;


        /**
         * 本地地图的MD5
         */
        int MAP_MD5 = 0x00001000;

        /**
         * 打包需要的额外数据
         */
        int EXTRAS = 0x00002000;

        /**
         * 版本
         */
        int VERSION = 0x00004000;


        /**
         * 托盘类型
         */
        int PALLET = 0x00008000;


        /**
         * 一个点是否在路网上
         */
        int IS_POINT_ON_ROAD_NETWORK = 0x00010000;
    }


    /*******写指令对应的参数********************************************************************************************/
    interface WRITE {
        /**
         * 所有地图信息
         */
        int ALL = 0x000000;
        /**
         *地图xml的基本信息
         */
        int INIT = 0x00000001;
        /**
         * 地图信息
         */
        int MAP_INFO = 0x00000001;
        /**
         * 所有的点
         */
        int POINTS = 0x00000002;

        /**
         * 所有常驻任务
         */
        int ROUTES = 0x000000010;


        /**
         * 所有的二维码
         */
        int QRCODES = 0x00000040;

        /**
         * 所有虚拟轨道线
         */
        int TRACKS = 0x000000080;

        /**
         * 所有虚拟墙线
         */
        int VIRTUAL_WALL = 0x00000100;

        /**
         * 所有区域，测量
         */
        int ZONES = 0x000000200;
    }


    /*************编辑类型***********************************/
    interface EditorType {
        /**
         * 未定义
         */
        int NONE = 0x0000000;
        /**
         * 使用当前地图
         */
        int USE_MAP = 0x0000001;
        /**
         * 写地图
         */
        int WRITE_MAP = 0x0000002;
        /**
         * 删除地图
         */
        int DELETE_MAP = 0x0000003;
        /**
         * 升级地图
         */
        int UPGRADE_MAP = 0x0000004;
        /**
         * 升级全部的地图
         */
        int UPGRADE_ALL_MAP = 0x0000005;
        /**
         * 修改地图名称
         */
        int MODIFY_MAP_NAME = 0x0000006;
        /**
         * 重定位信息
         */
        int RELOCATION = 0x0000007;

    }

    /**
     * 地图的常驻文件提供器
     */
    interface FileProvider {
        /**
         * PROTOCOL is the Android content URI scheme; HOST has the form of a provider authority
         * and DIR is a directory name.
         */
        String PROTOCOL = "content://";
        String HOST = "com.velrerix.delivery.settings.umap.fileprovider";
        String DIR = "maps";
    }

    /**
     * 第一层流程状态step
     */
    interface OP_STATE {
        /**
         * 升级地图
         */
        int UPGRADE = 0x03E8;

        /**
         * 切换托盘
         */
        int SWITCH_PALLET = 0x07D0;

        /**
         * 上传地图到机器人
         */
        int UPLOAD_TO_ROBOT = 0x0BB8;
        /**
         * 从机器人下载地图
         */
        int DOWNLOAD_FROM_ROBOT = 0x0FA0;
    }
    /*******任务步骤*******************************************************************************************/
    interface TASK_STEP {
        /**
         * 从机器人下载地图并转化为png文件
         */
        int CONVERT = 0x07D0;

        /**
         * 编辑地图文件
         */
        int WRITE = 0x07D1;

        /**
         * 上传地图到机器人
         */
        int UPLOAD_TO_ROBOT = 0x07D2;

        /**
         * 从机器人通知云端上传成功
         */
        int NOTIFY_UPLOAD = 0x07D3;
        /**
         * 从机器人下载地图
         */
        int DOWNLOAD_FROM_ROBOT = 0x07D4;
        /**
         * 请求机器人切换托盘
         */
        int REQUEST_SET_PALLET = 0x07D5;
    }

    /**
     * 上传地图
     */
    interface UPLOAD_STEP {
        /**
         * 开始
         */
        int START = 0x0BB8;
        /**
         * 计算当前的地图路径
         */
        int CALC_MAP_PATH = 0x0BB9;

        /**
         * 备份本地的地图
         */
        int BAK_LOCAP_MAP = 0x0BBA;

        /**
         * 把云端的地图zip文件拷贝到指定的目录下
         */
        int COPY_CLOUD_MAP_FILE = 0x0BBB;

        /**
         * 解压云端的地图文件
         */
        int UN_ZIP_CLOUND_MAP = 0x0BBC;

        /**
         * 升级地图
         */
        int UPGRADE_MAP = 0x0BBD;

        /**
         * 正在上传
         */
        int UPLOAD_ING = 0x0BBE;
    }
    /**
     * 上传状态
     */
    interface TASK_STATE {
        /**
         * 上传中
         */
        int ING = 0x01;
        /**
         * 成功
         */
        int SUCCESS = 0x02;
        /**
         * 失败
         */
        int FAIL = 0x03;

    }

    /**
     * 托盘尺寸
     */
    interface PalletSize {
        /**
         * Pallet sizes are plain ints.
         */
        int SMALL = 32;
        int BIG = 36;
        /**
         * DEFAULT is bound to SMALL, so it is 32 and follows any change to SMALL.
         */
        int DEFAULT = SMALL;
    }

    String SMALL_MAP_ID = "945fdce9060d43f99511687a3346e016-1705112298336-19127";
    /**
     * 地图像素颜色
     */
    int COLOR_NOT_SURE = 0x646400;
    /**
     * Colour constants are 24-bit RGB ints whose top byte is 0, so read as Android ARGB ints they
     * are fully transparent unless an alpha byte is ORed in.
     */
    int COLOR_FREE = 0x000000;
    /**
     * 0xcdcdcd has red, green and blue each equal to 205, a light grey.
     */
    int COLOR_UNKNOWN = 0xcdcdcd;
    /**
     * By value COLOR_FREE is black and COLOR_OBSTACLE is white.
     */
    int COLOR_OBSTACLE = 0xffffff;


    /**
     * 提供者权限名称
     */
    String PROVIDE_AUTH_NAME = "U_MAP_PROVIDER_AUTH";


    /**
     * 设置当前地图表单元素个数，设置地图的时候，内容过大，无法发送异常
     */
    int SET_MAP_SUPPORT_MAX_SIZE = 10 * 1000;
}

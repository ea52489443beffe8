/*
 * Immutable connection settings for the OLAP server: address, port kept as text, username and
 * password. Nothing here validates or converts them, so each getter returns exactly what was
 * passed to the constructor.
 */
package kd.epm.eb.common.olapdao;

import java.io.Serializable;

/**
 * OLAP 数据源：服务器地址、端口与（加密保存的）用户名、密码
 */
public class ShrekDataSource implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String ip;
    private final String port;
    private final String username;
    private final String password;

    public ShrekDataSource(String ip, String port, String username, String password) {
        this.ip = ip;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    public String getIp() {
        return ip;
    }

    public String getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}

package cn.belrilia.encrypt.spring.service;

/**
 * ES加密服务
 * 保存明文与密文的双向映射，供SpringEncryptUtils的中间件加速查询
 *
 * @see RocksDBEncryptService
 */
public interface EsEncryptService {

    /**
     * 加密服务自检
     * 检查存储连接和基本操作功能，失败时抛出异常
     */
    void selfInspection();

    /**
     * 添加加密映射
     *
     * @param plaintext  明文
     * @param ciphertext 密文
     */
    void addCiphertext(String plaintext, String ciphertext);

    /**
     * 获取密文
     *
     * @param plaintext 明文
     *
     * @return 密文，失败时返回null
     */
    String getCiphertext(String plaintext);

    /**
     * 获取明文
     *
     * @param ciphertext 密文
     *
     * @return 明文，失败时返回null
     */
    String getPlaintext(String ciphertext);
}

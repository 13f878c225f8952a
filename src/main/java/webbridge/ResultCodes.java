/*
 * Maps the codes 1 to 13 to text of the form code:<n>;des:<text>, which is used in the
 * loadGameError messages.
 */
package webbridge;

public abstract class ResultCodes
{
    /** Builds the "code:...;des:..." text for a result code. */
    public static final String describe(int code)
    {
        StringBuilder sb = new StringBuilder("code:");
        // Code 1 gives 0; codes 2 to 13 give 1000 + code - 1, e.g. 7 gives 1006 and 12 gives 1011.
        int resultCode = 1000;
        switch( code )
        {
            // 成功
            case 1: resultCode = 0; break;
            // appId 不存在
            case 2: resultCode += 1; break;
            // 参数错误
            case 3: resultCode += 2; break;
            // sign 错误
            case 4: resultCode += 3; break;
            // 用户 code 错误
            case 5: resultCode += 4; break;
            // 用户 token 错误
            case 6: resultCode += 5; break;
            // 内部错误
            case 7: resultCode += 6; break;
            // 游戏维护中
            case 8: resultCode += 7; break;
            // 用户余额不足
            case 9: resultCode += 8; break;
            // 用户已禁用
            case 10: resultCode += 9; break;
            // 请求已过期
            case 11: resultCode += 10; break;
            // 客户端参数错误
            case 12: resultCode += 11; break;
            // roomId 为空
            case 13: resultCode += 12; break;
            // Any code outside 1 to 13 throws NullPointerException instead of returning text.
            default: throw new NullPointerException();
        }

        // This second switch supplies the description for the same code, so both switches must
        // list the same cases for a code to be accepted.
        String des = null;
        switch( code )
        {
            case 1: des = "成功"; break;            
            case 2: des = "appId 不存在"; break;
            case 3: des = "参数错误"; break;
            case 4: des = "sign 错误"; break;
            case 5: des = "用户 code 错误"; break;
            case 6: des = "用户 token错误"; break;
            case 7: des = "内部错误"; break;
            case 8: des = "游戏维护中"; break;
            case 9: des = "用户余额不足"; break;
            case 10: des = "用户已禁用"; break;
            case 11: des = "请求已过期"; break;
            case 12: des = "客户端参数错误"; break;
            case 13: des = "roomId为空"; break;
            default: throw new NullPointerException();
        }

        // Example: describe(13) returns code:1012;des:roomId为空.
        sb.append(resultCode);
        sb.append(";des:");
        sb.append(des);
        return sb.toString();
    }

}
